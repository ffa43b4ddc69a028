/*
 * Handles the server's reply to a cross-home joinable-device query. On success the response goes
 * to GroupModel.putGroupDeviceInCache under the homeId given at construction, together with a
 * CacheDeviceListCallback that later reports that same response to the caller. On failure the
 * caller gets the error at once.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.device.model.GroupModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.GroupDeviceListRespBean;

public class GroupDeviceListListener implements Business.ResultListener<GroupDeviceListRespBean> {
    public final ITuyaResultCallback  callback;
    /**
     * The home used when caching, taken from the homeId argument of getGroupDeviceListByHome
     * rather than from the model.
     */
    public final long homeId;
    public final GroupPackModel model;

    public GroupDeviceListListener(GroupPackModel model, ITuyaResultCallback callback, long homeId) {
        this.model = model;
        this.callback = callback;
        this.homeId = homeId;
    }

    @Override
    public void onSuccess(BusinessResponse businessResponse, GroupDeviceListRespBean groupDeviceListRespBean, String s) {
        //拉取所有设备组合可用设备之后的回调函数
        new GroupModel().putGroupDeviceInCache(homeId, groupDeviceListRespBean, new CacheDeviceListCallback(this, groupDeviceListRespBean));
    }

    @Override
    public void onFailure(BusinessResponse businessResponse, GroupDeviceListRespBean groupDeviceListRespBean, String s) {
        callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
    }
}
