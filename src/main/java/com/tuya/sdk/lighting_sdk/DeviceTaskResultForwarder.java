/*
 * Relays the polled device task result or error, unchanged, to the callback held by the
 * GroupSaveListener it was built with.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.DeviceTaskResultBean;

/**
 * 最终转发回调
 */
public class DeviceTaskResultForwarder implements ITuyaResultCallback<DeviceTaskResultBean> {

    public final GroupSaveListener groupListener;

    public DeviceTaskResultForwarder(GroupSaveListener listener) {
        groupListener=listener;
    }

    @Override
    public void onSuccess(DeviceTaskResultBean result) {
        // The callback is read from the listener at call time rather than stored here.
        groupListener.callback.onSuccess(result);
    }

    @Override
    public void onError(String errorId, String errorMsg) {
        groupListener.callback.onError(errorId,errorMsg);
    }

}
