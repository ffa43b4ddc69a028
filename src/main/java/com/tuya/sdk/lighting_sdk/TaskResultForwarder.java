/*
 * Relays a polled DeviceTaskResultBean, or an error code and message, to the callback held by the
 * given SaveDeviceResultListener.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.DeviceTaskResultBean;

public class TaskResultForwarder implements ITuyaResultCallback<DeviceTaskResultBean> {
    public final SaveDeviceResultListener listener;

    public TaskResultForwarder(SaveDeviceResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(DeviceTaskResultBean result) {
        // That callback field is raw-typed, so the result is passed on without a generic type
        // check.
        listener.callback.onSuccess(result);
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        listener.callback.onError(errorCode, errorMessage);
    }
}
