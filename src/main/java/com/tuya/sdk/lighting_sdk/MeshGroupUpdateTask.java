/*
 * Takes devices out of every mesh group they have joined, recording each removal on the
 * FilterGroup being processed. operationMode picks which device list of each FilterGroup is read,
 * but both paths send only removals. For each device the joined groups are handled one at a time
 * through chained callbacks. Then the device leaves its working copy, and once a group has no
 * devices left the FilterGroup leaves its copy too. The next step runs with the stored
 * filterGroups when every group is done, or at once when a mesh group instance cannot be made.
 */
package com.tuya.sdk.lighting_sdk;

import android.text.TextUtils;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.GroupBean;

import java.util.ArrayList;
import java.util.List;

/**
 * mesh 批量更新分组任务
 */
public class MeshGroupUpdateTask extends TransferStep {

    public final ITuyaBlueMeshPlugin meshPlugin;
    /**
     * 批量更新分组任务: 新增 | 删除
     */
    public int operationMode = 0;


    public MeshGroupUpdateTask(long homeId, long areaId, List<String> devIds, DefaultDeviceTransferListener transferListener) {
        super(homeId, areaId, devIds, transferListener);
        meshPlugin =  PluginManager.service(ITuyaBlueMeshPlugin.class);
    }

    /**
     * Only this constructor sets operationMode.
     */
    public MeshGroupUpdateTask(long homeId, long areaId, List<String> devIds, int operationMode, DefaultDeviceTransferListener transferListener) {
        super(homeId, areaId, devIds, transferListener);
        this.operationMode = operationMode;
        meshPlugin =  PluginManager.service(ITuyaBlueMeshPlugin.class);
    }

    private void processAddGroups(final ArrayList<FilterGroup> groups) {
        if (groups != null && groups.size() > 0) {
            final FilterGroup group = groups.get(0);
            // Unlike the other mesh tasks, no target group is required, since removals go to each
            // device's joined groups.
            if (group != null && group.getDevices() != null && group.getDevices().size() > 0) {
                List<ComplexDeviceBean> devices = group.getDevices();
                ArrayList<ComplexDeviceBean> devicesClone = new ArrayList<>(devices);
                // process group device
                processGroupDevices(groups, group, devicesClone);
            } else {
                // remove group
                groups.remove(group);
                processAddGroups(groups);
            }
        } else {
            getNextStep().execute(filterGroups);
        }
    }

    private void processRemoveGroups(final ArrayList<FilterGroup> groups) {
        if (groups != null && groups.size() > 0) {
            final FilterGroup group = groups.get(0);
            if (group != null && group.getNeedDeleteDevices() != null && group.getNeedDeleteDevices().size() > 0) {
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
        if(devices!=null&&devices.size()>0){
            // device
            ComplexDeviceBean device = devices.get(0);
            // Take a group holding [d1, d2], where d1 joined g5 and g7 and d2 joined none. d1 is
            // removed from g5 and then from g7, and d2 is recorded as a success under group id 0.
            if (device.getJoinedGroups() != null && device.getJoinedGroups().size() > 0) {
                List<GroupBean> joinedGroups = device.getJoinedGroups();
                // remove the group which has bound
                ArrayList<GroupBean> joinedGroupClone = new ArrayList<>(joinedGroups);
                processGroupBindings(groups, group, device, joinedGroupClone, devices);
            } else {
                // record device result
                recordDeviceResult(true,group,0,device);
                // remove device
                devices.remove(device);
                processGroupDevices(groups, group, devices);
            }
        } else {
            groups.remove(group);
            // The mode chosen at start decides which walk resumes, so a run stays on one kind of
            // device list.
            if(operationMode == 0){
                processAddGroups(groups);
            } else {
                processRemoveGroups(groups);
            }
        }
    }

    private void processGroupBindings(final ArrayList<FilterGroup> groups, final FilterGroup group, final ComplexDeviceBean device, final ArrayList<GroupBean> joinedGroups, final ArrayList<ComplexDeviceBean> devices) {
        if (device != null && joinedGroups.size() > 0) {
            final GroupBean joinedGroup = joinedGroups.get(0);
            ITuyaBlueMeshGroup blueMeshGroup = meshPlugin.newSigMeshGroupInstance(joinedGroup.getId());
            // A null instance ends the whole step at once. The next step runs, and the remaining
            // joined groups, devices and FilterGroups are neither processed nor recorded.
            if(blueMeshGroup == null){
                getNextStep().execute(filterGroups);
                return;
            }
            blueMeshGroup.removeDevice(device.getDevId(), new IResultCallback() {
                @Override
                public void onError(String errorCode, String errorMessage) {
                    // Code 13015 sets error type 45 and any other code sets 40; the error is then
                    // recorded under the joined group's id.
                    if(TextUtils.equals(errorCode,"13015")){
                        device.setErrorType(45);
                    } else {
                        device.setErrorType(40);
                    }
                    recordDeviceResult(false,group,joinedGroup.getId(),device);
                    // remove group continue deal
                    joinedGroups.remove(joinedGroup);
                    processGroupBindings(groups, group, device, joinedGroups, devices);
                }

                @Override
                public void onSuccess() {
                    recordDeviceResult(true,group,joinedGroup.getId(),device);
                    // remove group continue deal
                    joinedGroups.remove(joinedGroup);
                    processGroupBindings(groups, group, device, joinedGroups, devices);
                }
            });
        } else {
            // Reached once the joined-group copy is empty; the device is dropped and the next one
            // starts.
            devices.remove(device);
            processGroupDevices(groups, group, devices);
        }
    }

    /**
     * Both outcomes are stored as removals, keyed by the joined group id or by 0, and a null group
     * records nothing.
     */
    private void recordDeviceResult(boolean success,FilterGroup group,long groupId,ComplexDeviceBean device){
        if(group == null){
            return;
        }
        if(success){
            group.addRemoveSucessDevice(groupId,device);
        } else {
            group.addRemoveErrorDevice(groupId,device);
        }
    }


    @Override
    public int execute(Object param) {
        return startTransfer((List<FilterGroup>) param);
    }



    /**
     * Returns STATE_DONE when work has started asynchronously, or STATE_PASS_ON after passing
     * straight to the next step when the list is empty.
     */
    public int startTransfer(List<FilterGroup> filterGroups ) {
        // Reports state 30 before checking the list, so it is sent even when the step passes
        // straight on.
        transferListener.onTransferStateChanged( 30 );
        this.filterGroups = filterGroups;
        if(filterGroups!=null&& filterGroups.size() > 0){
            cacheGroups(filterGroups);
            ArrayList<FilterGroup> filterGroupsClone = new ArrayList<>(filterGroups);
            // process groups
            if(operationMode == 0) {
                processAddGroups(filterGroupsClone);
            } else {
                processRemoveGroups(filterGroupsClone);
            }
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
