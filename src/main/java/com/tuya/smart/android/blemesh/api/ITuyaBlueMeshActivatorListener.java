package com.tuya.smart.android.blemesh.api;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * The progress of a mesh activation: each device that joined or failed, the steps, the end.
 */
public interface ITuyaBlueMeshActivatorListener {

    /**
     * Called per device, keyed by mac.
     */
    void onSuccess(String mac, DeviceBean deviceBean);

    void onError(String mac, String errorCode, String errorMsg);

    void onStepMessage(SearchDeviceBean searchDeviceBean, String step);

    /**
     * Called once, after the per-device calls.
     */
    void onFinish();
}
