/*
 * Callback for ConfigNetworkTransmitter, reporting whether the network transmit setting was
 * confirmed.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface NetworkTransmitListener {

    void onSuccess(SearchDeviceBean device);

    void onFailure(SearchDeviceBean device,String code, String error);
}
