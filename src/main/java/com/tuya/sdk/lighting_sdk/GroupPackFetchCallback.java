/*
 * Runs the second half of controlGroupPack once the group pack info has been fetched. It first
 * sends the dps locally to each type-3 joined group, then publishes the same dps to the server.
 * The server's result reaches the caller through ControlResultListener.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.GroupPackBean;
import com.tuya.smart.sdk.api.IResultCallback;

public class GroupPackFetchCallback implements ITuyaResultCallback<GroupPackBean> {
    public final GroupPackModel model;
    public final String dps;
    public final IResultCallback callback;

    public GroupPackFetchCallback(GroupPackModel groupPackModel, String s, IResultCallback callback) {
        this.model = groupPackModel;
        this.dps = s;
        this.callback = callback;
    }

    @Override
    public void onSuccess(GroupPackBean groupPackBean) {
        // This must run after the fetch, because controlLocally reads the groupPackBean that
        // getGroupPack stores on the model before calling onSuccess.
        GroupPackModel.controlLocally(model, dps, callback);

        GroupPackModel.getBusiness(model).publishDps(GroupPackModel.getHomeId(model),
                GroupPackModel.getGroupPackId(model), dps, new ControlResultListener(this));
    }

    /**
     * A failed fetch is passed on to the controlGroupPack caller's callback.
     */
    @Override
    public void onError(String errorCode, String errorMessage) {
        if (callback != null) {
            callback.onError(errorCode, errorMessage);
        }
    }
}
