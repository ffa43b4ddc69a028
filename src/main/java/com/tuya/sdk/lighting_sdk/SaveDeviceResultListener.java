/*
 * Turns the save-devices-to-pack response into the caller's final callback. Failure passes the
 * error code and message straight on; success hands the response to a DeviceTaskPoller, and a
 * TaskResultForwarder relays the polled result.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.bean.SaveDeviceToGroupResp;

/**
 * 保存设备到组包后，轮询任务结果并回调
 */
public class SaveDeviceResultListener implements Business.ResultListener<SaveDeviceToGroupResp> {

    public final ITuyaResultCallback callback;
    public final GroupPackImpl impl;

    public SaveDeviceResultListener(GroupPackImpl impl, ITuyaResultCallback callback) {
        this.impl = impl;
        this.callback = callback;
    }

    @Override
    public void onFailure(BusinessResponse bizResponse, SaveDeviceToGroupResp result, String apiName) {
        callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
    }

    @Override
    public void onSuccess(BusinessResponse bizResponse, SaveDeviceToGroupResp result, String apiName) {

        // Success of the save request alone does not complete the callback; only the poll outcome
        // does.
        DeviceTaskPoller poller = new DeviceTaskPoller(result);
        TaskResultForwarder forwarder = new TaskResultForwarder(this);
        poller.pollTaskResult(forwarder);
    }



}
