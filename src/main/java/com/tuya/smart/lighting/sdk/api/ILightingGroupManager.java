/*
 * Reads a group's info and its device list, and creates or edits groups in four variants: Wi-Fi,
 * ZigBee, mesh through a gateway and mesh without a gateway. Create calls take a home id, an area
 * id, a group name and ComplexDeviceBean devices. Edit calls take the group id with separate lists
 * of devices to add and to delete. Both kinds report to a DefaultDeviceTransferListener, not to a
 * one-shot callback, so the caller receives staged results.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;
import java.util.List;

public interface ILightingGroupManager {
    void getGroupInfo(long groupId, long meshId, ITuyaResultCallback<GroupBean> callback);
    /**
     * cloudTime and sortKey are passed as strings alongside the group and mesh ids.
     */
    void getGroupDeviceList(long groupId, long meshId, String cloudTime, String sortKey, ITuyaResultCallback<List<GroupDeviceBean>> callback);
    /**
     * The four create calls share one parameter list and differ only in the kind of group they
     * create.
     */
    void createWifiGroup(long homeId, long areaId, String groupName, List<ComplexDeviceBean> devList, DefaultDeviceTransferListener listener);
    void createZigBeeGroup(long homeId, long areaId, String groupName, List<ComplexDeviceBean> devList, DefaultDeviceTransferListener listener);
    void createMeshGroupByGateway(long homeId, long areaId, String groupName, List<ComplexDeviceBean> devList, DefaultDeviceTransferListener listener);
    void createMeshGroupWithoutGateway(long homeId, long areaId, String groupName, List<ComplexDeviceBean> devList, DefaultDeviceTransferListener listener);
    /**
     * The add and delete lists are separate, so one edit can both add and remove devices in the
     * same group.
     */
    void editWifiGroup(long homeId, long areaId, long groupId, List<ComplexDeviceBean> addDevices, List<ComplexDeviceBean> needDeleteDevices, DefaultDeviceTransferListener listener);
    void editZigBeeGroup(long homeId,long areaId,long groupId, List<ComplexDeviceBean> addDevices, List<ComplexDeviceBean> needDeleteDevices, DefaultDeviceTransferListener listener);
    void editMeshGroupByGateway(long homeId,long areaId,long groupId, List<ComplexDeviceBean> addDevices, List<ComplexDeviceBean> needDeleteDevices, DefaultDeviceTransferListener listener);
    void editMeshGroupWithoutGateway(long homeId,long areaId,long groupId, List<ComplexDeviceBean> addDevices, List<ComplexDeviceBean> needDeleteDevices, DefaultDeviceTransferListener listener);
}
