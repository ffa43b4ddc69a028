/*
 * Per-device listener, told that a device was found or failed with an error code and message.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface DeviceCallback2 {

    void onDeviceFound(SearchDeviceBean deviceBean);

    void onDeviceError(SearchDeviceBean deviceBean, String errorCode, String error);

}
