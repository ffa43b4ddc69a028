package com.tuya.sdk.bluemesh.local.activator;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

/**
 * @description activator 成功失败回调
 */
public interface IBlueMeshLocalActivatorListener {
    /**
     * 配网成功
     *
     * @param searchDeviceBean
     */
    void onSuccess(SearchDeviceBean searchDeviceBean);

    /**
     * 过程回调
     *
     * @param searchDeviceBean
     */
    void onStepMessage(SearchDeviceBean searchDeviceBean, String configStatusCode);

    /**
     * 回调有错误的情况
     *
     * @param searchDeviceBean
     */
    void onError(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg);

    /**
     * 配网结束
     */
    void onFinish();
}
