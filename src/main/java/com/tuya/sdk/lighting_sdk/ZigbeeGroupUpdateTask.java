/*
 * Removes each FilterGroup's need-delete devices from its target Zigbee group with one batch call
 * per group, then runs the next step with the full list. processRemoveGroups takes the head group
 * from a copy, and processGroupDevices with removeDevicesFromZigbeeGroup sends the batch. The
 * callback records every device as removed or failed, clears the device copy and re-enters, which
 * drops the group and moves to the next one. The walk advances only from the callback, so groups
 * are handled one after another.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;
import com.tuya.smart.sdk.api.ITuyaZigbeeGroup;
import com.tuya.smart.sdk.bean.ZigbeeGroupCreateResultBean;

import java.util.ArrayList;
import java.util.List;

/**
 * zigbee 批量删除分组任务
 */
public class ZigbeeGroupUpdateTask extends TransferStep {


    /**
     * Static, so it is looked up once when the class loads and is shared by every instance.
     */
    public final static ITuyaDevicePlugin zigbeePlugin = PluginManager.service(ITuyaDevicePlugin.class);

    public ZigbeeGroupUpdateTask(long homeId, long areaId, List<String> devIds, DefaultDeviceTransferListener transferListener) {
        super(homeId, areaId, devIds, transferListener);
    }

    private void processRemoveGroups(final ArrayList<FilterGroup> groups) {
        if (groups != null && groups.size() > 0) {
            final FilterGroup group = groups.get(0);
            // A group without need-delete devices or without a target group is dropped with
            // nothing recorded.
            if (group != null && group.getNeedDeleteDevices() != null && group.getNeedDeleteDevices().size() > 0 && group.getCanBeAddedGroup() != null) {
                List<ComplexDeviceBean> devices = group.getNeedDeleteDevices();
                ArrayList<ComplexDeviceBean> devicesClone = new ArrayList<>(devices);
                processGroupDevices(groups, group, devicesClone);
            } else {
                // remove group
                groups.remove(group);
                processRemoveGroups(groups);
            }
        } else {
            getNextStep().execute(filterGroups);
        }
    }

    private void processGroupDevices(ArrayList<FilterGroup> groups, FilterGroup group, ArrayList<ComplexDeviceBean> devices) {
        if (devices != null && devices.size() > 0) {
            removeDevicesFromZigbeeGroup(groups, group, devices);
        } else {
            groups.remove(group);
            processRemoveGroups(groups);
        }
    }

    private void removeDevicesFromZigbeeGroup(final ArrayList<FilterGroup> groups, final FilterGroup group, final ArrayList<ComplexDeviceBean> devices) {
        if (devices != null && devices.size() > 0) {

            ITuyaZigbeeGroup tuyaZigbeeGroup = zigbeePlugin.newZigbeeGroupInstance(group.getCanBeAddedGroup().getId());
            // A null group instance drops the group and leaves its devices unrecorded.
            if(tuyaZigbeeGroup == null){
                groups.remove(group);
                processRemoveGroups(groups);
                return;
            }
            // One call covers every remaining device, using the first device's mesh id and the
            // target group's local id.
            tuyaZigbeeGroup.delDeviceToGroup(devices.get(0).getMeshId(), collectDevIds(devices), group.getCanBeAddedGroup().getLocalId(), new ITuyaResultCallback<ZigbeeGroupCreateResultBean>() {
                @Override
                public void onSuccess(ZigbeeGroupCreateResultBean result) {
                    // A null result reports an error to the listener and returns without
                    // re-entering the walk, so later groups and the next step are not run.
                    if (result == null) {
                        transferListener.onError("add zigbee device to group error.", "");
                        return;
                    }
                    // For devices [a, b, c] and a success list [a, c], a and c are recorded as
                    // removed and b as failed; a missing list fails all three.
                    if (result.getSuccess() != null) {
                        List<String> successList = result.getSuccess();
                        for (ComplexDeviceBean device : devices) {
                            if (successList.contains(device.getDevId())) {
                                group.addRemoveSucessDevice(group.getCanBeAddedGroup().getId(), device);
                            } else {
                                group.addRemoveErrorDevice(group.getCanBeAddedGroup().getId(), device);
                            }
                        }
                    } else {
                        for (ComplexDeviceBean device : devices) {
                            group.addRemoveErrorDevice(group.getCanBeAddedGroup().getId(), device);
                        }
                    }
                    // Clearing the copy makes the re-entry below drop this group and move to the
                    // next one.
                    devices.clear();
                    removeDevicesFromZigbeeGroup(groups, group, devices);
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    for (ComplexDeviceBean device : devices) {
                        // A call error marks every device with type 70, records it as a failure
                        // and tells the listener about each one.
                        device.setErrorType(70);
                        group.addRemoveErrorDevice(group.getCanBeAddedGroup().getId(), device);
                        transferListener.bindDeviceToGroupByLocalError(group.getCanBeAddedGroup().getId(), device.getDevId(), errorMessage, errorCode);
                    }
                    devices.clear();
                    removeDevicesFromZigbeeGroup(groups, group, devices);
                }
            });
        } else {
            groups.remove(group);
            processRemoveGroups(groups);
        }
    }


    @Override
    public int execute(Object param) {
        return startTransfer((List<FilterGroup>) param);
    }

    public int startTransfer(List<FilterGroup> filterGroups) {
        // Reports state 30 before the list is checked.
        transferListener.onTransferStateChanged(30);
        this.filterGroups = filterGroups;
        if(filterGroups!=null&&filterGroups.size()>0){
            cacheGroups(filterGroups);
            ArrayList<FilterGroup> filterGroupsClone = new ArrayList<>(filterGroups);
            processRemoveGroups(filterGroupsClone);
            return TransferStep.STATE_DONE;
        } else {
            // An empty list returns STATE_PASS_ON without running the next step.
            return TransferStep.STATE_PASS_ON;
        }
    }

    @Override
    public void onCleanup() {

    }
}
