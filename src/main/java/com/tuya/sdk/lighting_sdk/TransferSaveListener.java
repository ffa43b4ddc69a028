/*
 * Handles the reply to a device transfer save on behalf of a DefaultDeviceTransferListener. A
 * failed save is reported at once through that listener's onError. A successful save starts a
 * DeviceTaskPoller on the returned SaveDeviceToGroupResp. TransferResultCallback later wraps the
 * polled result into a summary for handleResult. The flow mirrors GroupSaveListener but ends at a
 * different kind of listener.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;
import com.tuya.smart.sdk.bean.SaveDeviceToGroupResp;

/**
 * 房间保存的回调
 */
public class TransferSaveListener implements Business.ResultListener<SaveDeviceToGroupResp> {

    public final LightingAreaImpl areaImpl;
    public final DefaultDeviceTransferListener listener;

    public TransferSaveListener(LightingAreaImpl lightingAreaImpl, DefaultDeviceTransferListener resultCallback) {
        areaImpl=lightingAreaImpl;
        listener=resultCallback;
    }

    public void onTransferFailure(BusinessResponse response, SaveDeviceToGroupResp saveDeviceToGroupResp, String tag) {
        // The message is passed before the code, and the listener is used without a null check, so
        // it must be set.
        listener.onError(response.getErrorMsg(),response.getErrorCode());
    }

    public void onTransferSuccess(BusinessResponse response, SaveDeviceToGroupResp saveDeviceToGroupResp, String tag) {
        DeviceTaskPoller deviceTaskPoller = new DeviceTaskPoller(saveDeviceToGroupResp);
        TransferResultCallback transferResultCallback = new TransferResultCallback(this);
        deviceTaskPoller.pollTaskResult(transferResultCallback);
    }

    @Override
    public void onSuccess(BusinessResponse response, SaveDeviceToGroupResp saveDeviceToGroupResp, String tag) {
        onTransferSuccess(response,saveDeviceToGroupResp,tag);
    }

    @Override
    public void onFailure(BusinessResponse response, SaveDeviceToGroupResp saveDeviceToGroupResp, String tag) {
        onTransferFailure(response,saveDeviceToGroupResp,tag);
    }
}
