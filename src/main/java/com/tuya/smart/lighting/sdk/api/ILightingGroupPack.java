/*
 * Operates on one packed group. It reads the group's info, renames it, dismisses it and returns
 * its child GroupBeans. It pages through its devices and through devices that may join it, using a
 * limit and an offset key. It changes membership either by device id lists, with per-device task
 * results, or by ComplexDeviceBean lists reported to a transfer listener.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.DeviceTaskResultBean;
import com.tuya.smart.lighting.sdk.bean.GroupDeviceListRespBean;
import com.tuya.smart.lighting.sdk.bean.GroupPackBean;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.GroupBean;
import java.util.List;

public interface ILightingGroupPack {
    void getPackedGroupInfo(ITuyaResultCallback<GroupPackBean> callback);
    void renamePackedGroup(String newGroupName, IResultCallback callback);
    /**
     * Paged by limit and offsetKey, so each further page needs the offset key from the previous
     * response.
     */
    void getDevicesInGroupPack(int limit, String offsetKey, ITuyaResultCallback<GroupDeviceListRespBean> callback);
    void getAvailableDevices2JoinGroupPack(long gid, String groupId, int limit, String offsetKey, ITuyaResultCallback<GroupDeviceListRespBean> callback);
    /**
     * Answers with a DeviceTaskResultBean, which holds successes as beans and failures as plain
     * device id strings.
     */
    void updateDevicesByIds(List<String> addDevIds, List<String> delDevIds, ITuyaResultCallback<DeviceTaskResultBean> callback);
    void dismiss(IResultCallback callback);
    void getChildrenGroupBeans(ITuyaResultCallback<List<GroupBean>> callback);
    /**
     * Despite the parameter names, both lists hold ComplexDeviceBean objects, not id strings.
     */
    void editPackedGroup(List<ComplexDeviceBean> addDevIds, List<ComplexDeviceBean> delDevIds, DefaultDeviceTransferListener listener);
}
