/*
 * Sends each group call as ApiParams, an API name with version "1.0", through Business's async
 * requests, posting every argument as a form field. Calls that take a ResultListener hand it
 * straight to the request. Calls that take an ITuyaResultCallback are adapted, either by forward
 * or, for the device list, by a listener that first caches the listed devices.
 */
package com.tuya.sdk.device.model;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.api.ITuyaGroupModel;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.lighting.sdk.bean.GroupDeviceListRespBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud side of groups, and the caching of the devices that a group's device list brings.
 * The code names no API for these calls: each is named after its method.
 */
public class GroupModel extends Business implements ITuyaGroupModel {
    /**
     * The names sent as the API of each request; all four go with version "1.0".
     */
    public static final String GROUP_ADD_API = "tuya.m.group.add";
    public static final String GROUP_DEVICE_EDIT_API = "tuya.m.group.device.edit";
    public static final String GROUP_GET_API = "tuya.m.group.get";
    public static final String GROUP_DEVICE_LIST_API = "tuya.m.group.device.list";

    /**
     * Adapts a ResultListener to a callback: an error passes on the response's code and message,
     * and success passes on the parsed result. The callback must not be null, since it is called
     * without a check.
     */
    private static <T> ResultListener<T> forward(final ITuyaResultCallback<T> callback) {
        return new ResultListener<T>() {
            @Override
            public void onFailure(BusinessResponse response, T result, String api) {
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, T result, String api) {
                callback.onSuccess(result);
            }
        };
    }

    @Override
    public void createNewGroup(long homeId, long areaId, String productId, int groupType, String groupName, List<String> devIds, ResultListener<GroupBean> listener) {
        // This is the only call here that sets the home id on the params, and it does so as gid
        // rather than as a post field.
        ApiParams params = new ApiParams(GROUP_ADD_API, "1.0");
        params.setGid(homeId);
        params.putPostData("areaId", areaId);
        params.putPostData("productId", productId);
        params.putPostData("groupType", groupType);
        params.putPostData("name", groupName);
        params.putPostData("devIds", devIds);
        asyncRequest(params, GroupBean.class, listener);
    }

    @Override
    public void editGroupDevices(long groupId, boolean add, List<String> devIds, ResultListener<Boolean> listener) {
        // The add flag is posted as is, together with the id list, and the answer is parsed as a
        // boolean.
        ApiParams params = new ApiParams(GROUP_DEVICE_EDIT_API, "1.0");
        params.putPostData("groupId", groupId);
        params.putPostData("add", add);
        params.putPostData("devIds", devIds);
        asyncRequestBoolean(params, listener);
    }

    @Override
    public void getGroupInfo(long groupId, long meshId, ITuyaResultCallback<GroupBean> callback) {
        ApiParams params = new ApiParams(GROUP_GET_API, "1.0");
        params.putPostData("groupId", groupId);
        params.putPostData("meshId", meshId);
        asyncRequest(params, GroupBean.class, forward(callback));
    }

    @Override
    public void getGroupDeviceList(long groupId, long meshId, String cloudTime, String sortKey, final ITuyaResultCallback<List<GroupDeviceBean>> callback) {
        ApiParams params = new ApiParams(GROUP_DEVICE_LIST_API, "1.0");
        params.putPostData("groupId", groupId);
        params.putPostData("meshId", meshId);
        params.putPostData("cloudTime", cloudTime);
        params.putPostData("sortKey", sortKey);
        asyncRequest(params, GroupDeviceListRespBean.class, new ResultListener<GroupDeviceListRespBean>() {
            @Override
            public void onFailure(BusinessResponse response, GroupDeviceListRespBean result, String api) {
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, GroupDeviceListRespBean result, String api) {
                // Success goes through the cache step, so the caller receives DeviceBeans from the
                // data store rather than the raw response.
                putGroupDeviceInCache(0, result, callback);
            }
        });
    }

    /**
     * Puts the listed devices into the device cache and gives them back as group devices.
     */
    public void putGroupDeviceInCache(long homeId, GroupDeviceListRespBean resp, ITuyaResultCallback<List<GroupDeviceBean>> callback) {
        // The list starts empty, so a null response, a null device list or a missing plugin still
        // ends in onSuccess with an empty list.
        List<GroupDeviceBean> list = new ArrayList<>();
        ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (resp != null && resp.getDevices() != null && devicePlugin != null) {
            // The listed devices are added to the store first, so the look-ups below can find
            // them.
            devicePlugin.getSyteNoDeviceInstance().addDevList(resp.getDevices());
            for (DeviceRespBean device : resp.getDevices()) {
                DeviceBean deviceBean = devicePlugin.getDataInstance().getDeviceBean(device.getDevId());
                // A device the store still doesn't know is skipped: three listed devices with one
                // unknown give a list of two.
                if (deviceBean != null) {
                    GroupDeviceBean groupDeviceBean = new GroupDeviceBean();
                    groupDeviceBean.setDeviceBean(deviceBean);
                    list.add(groupDeviceBean);
                }
            }
        }
        // Reached on every path, including the empty ones; like forward, it expects a non-null
        // callback.
        callback.onSuccess(list);
    }
}
