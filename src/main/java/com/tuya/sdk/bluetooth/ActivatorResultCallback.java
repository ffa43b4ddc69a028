/*
 * Receives an activation check's outcome: the device bean, or an error code and message.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface ActivatorResultCallback {

    void onSuccess(DeviceBean deviceBean);

    void onError(String errorCode, String errorMsg);

}
