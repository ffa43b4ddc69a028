/*
 * Handles the reply to a save-devices-to-group request in two stages. A failed save goes straight
 * to the callback as an error code and message. A successful save starts a DeviceTaskPoller on the
 * returned SaveDeviceToGroupResp, and the polled result reaches the same callback through
 * DeviceTaskResultForwarder.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.bean.SaveDeviceToGroupResp;

/**
 * 房间保存的回调
 */
public class GroupSaveListener implements Business.ResultListener<SaveDeviceToGroupResp> {

    public final LightingAreaImpl areaImpl;
    public final ITuyaResultCallback callback;

    public GroupSaveListener(LightingAreaImpl lightingAreaImpl, ITuyaResultCallback callback) {
        areaImpl=lightingAreaImpl;
        this.callback=callback;
    }

    public void onGroupSaveFailure(BusinessResponse response, SaveDeviceToGroupResp saveDeviceToGroupResp, String tag) {
        // Skipped when no callback was given.
        if(callback!=null) callback.onError(response.getErrorCode(),response.getErrorMsg());
    }

    public void onGroupSaveSuccess(BusinessResponse response, SaveDeviceToGroupResp saveDeviceToGroupResp, String tag) {
        // The poll result arrives later through the forwarder, which reads this listener's
        // callback field.
        DeviceTaskPoller deviceTaskPoller = new DeviceTaskPoller(saveDeviceToGroupResp);
        DeviceTaskResultForwarder deviceTaskResultForwarder = new DeviceTaskResultForwarder(this);
        deviceTaskPoller.pollTaskResult(deviceTaskResultForwarder);
    }

    @Override
    public void onSuccess(BusinessResponse response, SaveDeviceToGroupResp saveDeviceToGroupResp, String tag) {
        onGroupSaveSuccess(response,saveDeviceToGroupResp,tag);
    }

    @Override
    public void onFailure(BusinessResponse response, SaveDeviceToGroupResp saveDeviceToGroupResp, String tag) {
        onGroupSaveFailure(response, saveDeviceToGroupResp, tag);
    }
}
