/*
 * Removes each FilterGroup's need-delete devices, one device at a time, from the SIG mesh group it
 * names as its target, then runs the next step with the full list. The walk has the same shape as
 * the add task. processRemoveGroups picks the head group, processGroupDevices picks the head
 * device, and removeDeviceFromGroup sends the removal. Its callback records the outcome, drops the
 * device and continues. Groups and devices are taken from copies, so filterGroups reaches the next
 * step unchanged. Unlike the add task, it reports no transfer state and sends no failures to the
 * listener.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * mesh 批量更新分组任务
 */
public class MeshGroupRemoveTask extends TransferStep {

    public final ITuyaBlueMeshPlugin meshPlugin;

    public MeshGroupRemoveTask(long homeId, long areaId, List<String> devIds, DefaultDeviceTransferListener transferListener) {
        super(homeId, areaId, devIds, transferListener);
        meshPlugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
    }

    private void processRemoveGroups(final ArrayList<FilterGroup> groups) {
        if (groups != null && groups.size() > 0) {
            final FilterGroup group = groups.get(0);
            // A group is worked only when it has need-delete devices and a target group; otherwise
            // it is dropped from the copy with nothing recorded.
            if (group != null && group.getNeedDeleteDevices() != null && group.getNeedDeleteDevices().size() > 0 && group.getCanBeAddedGroup() != null) {
                List<ComplexDeviceBean> devices = group.getNeedDeleteDevices();
                ArrayList<ComplexDeviceBean> devicesClone = new ArrayList<>(devices);
                // process group device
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

    private void processGroupDevices(final ArrayList<FilterGroup> groups, final FilterGroup group, final ArrayList<ComplexDeviceBean> devices) {
        if (devices != null && devices.size() > 0) {
            // device
            ComplexDeviceBean device = devices.get(0);
            removeDeviceFromGroup(groups, group, device, devices);
        } else {
            // when this group has no  device remove group
            groups.remove(group);
            processRemoveGroups(groups);
        }
    }

    private void removeDeviceFromGroup(final ArrayList<FilterGroup> groups, final FilterGroup group, final ComplexDeviceBean device, final ArrayList<ComplexDeviceBean> devices) {
        if (devices != null && devices.size() > 0) {
            // A null group instance drops the group and leaves its remaining devices unrecorded.
            ITuyaBlueMeshGroup blueMeshGroup = meshPlugin.newSigMeshGroupInstance(group.getCanBeAddedGroup().getId());
            if (blueMeshGroup == null) {
                groups.remove(group);
                processRemoveGroups(groups);
                return;
            }
            blueMeshGroup.removeDevice(device.getDevId(), new IResultCallback() {
                @Override
                public void onError(String errorCode, String errorMessage) {
                    // Every removal failure gets error type 40, whatever the code.
                    device.setErrorType(40);
                    group.addRemoveErrorDevice(group.getCanBeAddedGroup().getId(), device);
                    devices.remove(device);
                    processGroupDevices(groups, group, devices);
                }

                @Override
                public void onSuccess() {
                    group.addRemoveSucessDevice(group.getCanBeAddedGroup().getId(), device);
                    // Each callback removes the head device it just handled, so once the copy is
                    // empty the group is dropped and the walk moves on.
                    devices.remove(device);
                    processGroupDevices(groups, group, devices);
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


    /**
     * When the list is empty, this runs the next step and returns STATE_PASS_ON.
     */
    public int startTransfer(List<FilterGroup> filterGroups) {
        // Stored for processRemoveGroups, which hands this list, not the shrinking copy, to the
        // next step.
        this.filterGroups = filterGroups;
        if (filterGroups != null && filterGroups.size() > 0) {
            cacheGroups(filterGroups);
            // Walking a copy keeps the caller's list intact while finished groups are removed from
            // the copy.
            ArrayList<FilterGroup> filterGroupsClone = new ArrayList<>(filterGroups);
            // process groups
            processRemoveGroups(filterGroupsClone);
            return TransferStep.STATE_DONE;
        } else {
            getNextStep().execute(filterGroups);
            return TransferStep.STATE_PASS_ON;
        }
    }

    @Override
    public void onCleanup() {

    }
}
