/*
 * Receives the result of putting a fetched device list into the group cache and reports it to the
 * callback of the GroupDeviceListListener that created it. On success it hands over the response
 * bean captured at construction and ignores the list it is given. Errors pass through unchanged.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.GroupDeviceListRespBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;

import java.util.List;

public class CacheDeviceListCallback implements ITuyaResultCallback<List<GroupDeviceBean>> {
    public final GroupDeviceListListener listener;
    public final GroupDeviceListRespBean bean;

    public CacheDeviceListCallback(GroupDeviceListListener listener, GroupDeviceListRespBean groupDeviceListRespBean) {
        this.listener = listener;
        this.bean = groupDeviceListRespBean;
    }

    @Override
    public void onSuccess(List<GroupDeviceBean> result) {
        listener.callback.onSuccess(bean);
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        listener.callback.onError(errorCode, errorMessage);
    }
}
