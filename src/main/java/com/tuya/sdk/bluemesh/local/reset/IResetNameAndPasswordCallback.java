package com.tuya.sdk.bluemesh.local.reset;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

/**
 * Reports the result of changing a device's mesh name and password; failure carries the device, a
 * code and a message.
 */
public interface IResetNameAndPasswordCallback {

    /**
     * 成功的回调
     * @param searchDeviceBean      所选的目标设备
     */
    void onSuccess(SearchDeviceBean searchDeviceBean);

    /**
     * 失败的回调
     * @param bean                  所选的目标设备
     * @param code                  错误码
     * @param errorMsg              错误原因
     */
    void onFail(SearchDeviceBean bean, String code, String errorMsg);
}
