/*
 * Callback for whether the device's provisioning confirmation was received after sending.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

/**
 *  mesh 配网结果确认 回调
 */
public interface ProvisionConfirmListener {

    void onSuccess(SearchDeviceBean device);

    void onFailure(SearchDeviceBean device,String code, String error);
}
