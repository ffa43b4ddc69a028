/*
 * Handles the server's reply to a group pack device-list query in the model's own home. On success
 * it reads the home id from the model and passes the response to GroupModel.putGroupDeviceInCache
 * with a CacheDeviceListCallbackNoHome, which reports that same response to the caller once
 * caching succeeds. Failures go straight to the caller's callback.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.device.model.GroupModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.GroupDeviceListRespBean;

/**
 * Business回调
 *
 */
public class GroupDeviceListNoHomeListener implements Business.ResultListener<GroupDeviceListRespBean> {
    public final ITuyaResultCallback callback;
    public final GroupPackModel model;

    public GroupDeviceListNoHomeListener(GroupPackModel model, ITuyaResultCallback callback) {
        this.model = model;
        this.callback = callback;
    }

    @Override
    public void onSuccess(BusinessResponse businessResponse, GroupDeviceListRespBean groupDeviceListRespBean, String s) {
        //拉取所有设备组合可用设备之后的回调函数
        long homeId = GroupPackModel.getHomeId(model);
        new GroupModel().putGroupDeviceInCache(homeId, groupDeviceListRespBean,
                new CacheDeviceListCallbackNoHome(this, groupDeviceListRespBean));
    }

    @Override
    public void onFailure(BusinessResponse businessResponse, GroupDeviceListRespBean groupDeviceListRespBean, String s) {
        callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
    }
}
