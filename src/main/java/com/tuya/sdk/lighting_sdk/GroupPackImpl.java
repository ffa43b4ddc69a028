/*
 * Exposes the operations of one group pack by handing each call to a GroupPackModel built from the
 * project id and pack id given at construction. Updating devices by id goes through
 * SaveDeviceResultListener, so the caller's callback fires only after the resulting device task
 * has been polled, not when the save request returns. editPackedGroup instead turns device beans
 * into ids and runs the edit task chain from GroupPackTaskFactory, reporting through a transfer
 * listener.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.api.ILightingGroupPack;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.DeviceTaskResultBean;
import com.tuya.smart.lighting.sdk.bean.GroupDeviceListRespBean;
import com.tuya.smart.lighting.sdk.bean.GroupPackBean;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.GroupBean;

import java.util.List;

public class GroupPackImpl implements ILightingGroupPack {
    public final GroupPackModel packApi;
    public String groupPackId;
    public final long projectId;

    public GroupPackImpl(long projectId, String groupPackId) {
        this.groupPackId = groupPackId;
        this.projectId = projectId;
        // packApi is final and bound to the pack id given here; changing the public groupPackId
        // field later does not move the model's calls to another pack, though editPackedGroup
        // reads the field and would use the new value.
        packApi = new GroupPackModel(projectId, groupPackId);
    }

    /**
     * 获取组包信息
     *
     * @param callback 网络回调，返回结果描述组包中的信息
     */
    @Override
    public void getPackedGroupInfo(ITuyaResultCallback<GroupPackBean> callback) {
        packApi.getGroupPack(callback);
    }

    /**
     * 编辑组包名称
     *
     * @param newGroupName 新组名
     */
    @Override
    public void renamePackedGroup(String newGroupName, IResultCallback callback) {
        packApi.updateGroupPackInfo(newGroupName, callback);
    }

    /**
     * 获取组包中的设备列表
     */
    @Override
    public void getDevicesInGroupPack(int limit, String offsetKey, ITuyaResultCallback<GroupDeviceListRespBean> callback) {
        packApi.getGroupDeviceList(limit, offsetKey, callback);
    }


    /**
     * 获取可加入组包的设备列表
     *
     * @param groupId  组包Id
     */
    @Override
    public void getAvailableDevices2JoinGroupPack(long gid, String groupId, int limit, String offsetKey, ITuyaResultCallback<GroupDeviceListRespBean> callback) {
        // The project comes from this instance, while gid and groupId come from the caller and may
        // name another pack.
        packApi.getGroupDeviceListByHome(this.projectId, gid, groupId, limit, offsetKey, callback);
    }

    /**
     * 组包编辑，非新建
     *
     * @param addDevIds 要新加入的设备
     * @param delDevIds 要移出的设备
     */
    @Override
    public void updateDevicesByIds(List<String> addDevIds, List<String> delDevIds, ITuyaResultCallback<DeviceTaskResultBean> callback) {
        // The save response never reaches the caller directly: the listener starts a poll on it
        // and passes on the polled DeviceTaskResultBean or the error.
        packApi.saveDevicesToGroup(addDevIds, delDevIds, new SaveDeviceResultListener(this, callback));
    }

    @Override
    public void dismiss(IResultCallback callback) {
        packApi.deleteGroupPack(callback);
    }

    @Override
    public void getChildrenGroupBeans(ITuyaResultCallback<List<GroupBean>> callback) {
        packApi.getJoinedGroups(callback);
    }

    public void editPackedGroup(List<ComplexDeviceBean> addDevIds, List<ComplexDeviceBean> delDevIds, DefaultDeviceTransferListener listener) {
        List<String> addIds = GroupPackUtils.toDevIds(addDevIds);
        List<String> delIds = GroupPackUtils.toDevIds(delDevIds);
        // Both id lists come from the device beans; the pack id is given when the chain is built
        // and again when it is started, and both read the current groupPackId field.
        GroupPackTaskFactory.buildEditTask(this.projectId, this.groupPackId, addIds, delIds, listener).executeWithGroupPackId(this.groupPackId);
    }
}
