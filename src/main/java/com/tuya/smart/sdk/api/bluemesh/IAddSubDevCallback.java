package com.tuya.smart.sdk.api.bluemesh;

import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * The result of registering a mesh sub-device with the cloud.
 */
public interface IAddSubDevCallback {

    /**
     * Errors give the code, then the message.
     */
    void onSuccess(DeviceBean deviceBean);

    void onError(String errorCode, String errorMsg);
}
