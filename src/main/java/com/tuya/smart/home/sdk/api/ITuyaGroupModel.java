/*
 * Declares the cloud calls for groups, all of which report results asynchronously. Creating a
 * group or editing its devices answers through Business.ResultListener; reading a group or its
 * devices answers through ITuyaResultCallback.
 */
package com.tuya.smart.home.sdk.api;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;

import java.util.List;

/**
 * Cloud operations on groups: create one, add or remove its devices, read it and its devices.
 */
public interface ITuyaGroupModel {
    void createNewGroup(long homeId, long areaId, String productId, int groupType, String groupName, List<String> devIds, Business.ResultListener<GroupBean> listener);

    /**
     * The add flag chooses between adding (true) and removing (false) the listed devices.
     */
    void editGroupDevices(long groupId, boolean add, List<String> devIds, Business.ResultListener<Boolean> listener);

    void getGroupInfo(long groupId, long meshId, ITuyaResultCallback<GroupBean> callback);

    /**
     * cloudTime and sortKey are passed along as given.
     */
    void getGroupDeviceList(long groupId, long meshId, String cloudTime, String sortKey, ITuyaResultCallback<List<GroupDeviceBean>> callback);
}
