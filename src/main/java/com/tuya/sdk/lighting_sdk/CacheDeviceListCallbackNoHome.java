/*
 * Does the same job as CacheDeviceListCallback, but for GroupDeviceListNoHomeListener. Once the
 * cache step finishes, success delivers the GroupDeviceListRespBean saved at construction to the
 * listener's callback and ignores the list argument. Error codes and messages are forwarded as
 * given.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.GroupDeviceListRespBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;

import java.util.List;

public class CacheDeviceListCallbackNoHome implements ITuyaResultCallback<List<GroupDeviceBean>> {
    public final GroupDeviceListNoHomeListener listener;
    public final GroupDeviceListRespBean bean;

    public CacheDeviceListCallbackNoHome(GroupDeviceListNoHomeListener listener, GroupDeviceListRespBean groupDeviceListRespBean) {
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
