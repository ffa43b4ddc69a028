/*
 * Adds each FilterGroup's devices, one at a time, to the SIG mesh group it names as its target,
 * then hands the full group list to the next step. startTransfer stores the list in filterGroups
 * and walks a copy of it. processGroups takes the head group, processGroupDevices takes its head
 * device, and addDeviceToGroup sends the add. MeshGroupProgressResult then records the outcome on
 * the FilterGroup, drops that device and resumes the walk. Progress lives in the shrinking copies
 * rather than in indexes, and when the group copy is empty the next step runs with the stored
 * filterGroups.
 */
package com.tuya.sdk.lighting_sdk;

import android.text.TextUtils;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.lighting.sdk.api.IDeviceTransferListener;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * mesh 新增分组任务
 */
public class MeshGroupAddTask extends TransferStep {

    public final ITuyaBlueMeshPlugin meshPlugin;

    public MeshGroupAddTask(long homeId, long areaId, List<String> devIds, DefaultDeviceTransferListener transferListener) {
        super(homeId, areaId, devIds, transferListener);
        meshPlugin =  PluginManager.service(ITuyaBlueMeshPlugin.class);
    }

    private void processGroups(final ArrayList<FilterGroup> groups) {
        // Only a group with at least one device and a target from getCanBeAddedGroup is worked.
        // Any other group is removed from the copy and skipped with nothing recorded.
        if (groups != null && groups.size() > 0) {
            final FilterGroup group = groups.get(0);
            if (group != null && group.getDevices() != null && group.getDevices().size() > 0 && group.getCanBeAddedGroup() != null) {
                List<ComplexDeviceBean> devices = group.getDevices();
                // A copy of the device list, so removing finished devices leaves the FilterGroup's
                // own list unchanged for later steps.
                ArrayList<ComplexDeviceBean> devicesClone = new ArrayList<>(devices);
                processGroupDevices(groups, group, devicesClone);
            } else {
                // remove group
                groups.remove(group);
                processGroups(groups);
            }
        } else {
            getNextStep().execute(filterGroups);
        }
    }

    private void processGroupDevices(final ArrayList<FilterGroup> groups, final FilterGroup group, final ArrayList<ComplexDeviceBean> devices) {
        if(devices!=null&&devices.size()>0){
            ComplexDeviceBean device = devices.get(0);
            addDeviceToGroup(groups,group,device,devices);
        } else {
            // when this group has no  device remove group
            groups.remove(group);
            processGroups(groups);
        }
    }

    private void addDeviceToGroup(final ArrayList<FilterGroup> groups, final FilterGroup group, final ComplexDeviceBean device, final ArrayList<ComplexDeviceBean> devices) {
        if(devices!=null&&devices.size()>0){
            // A null group instance drops the whole FilterGroup and moves to the next one, leaving
            // its remaining devices unrecorded.
            ITuyaBlueMeshGroup blueMeshGroup = meshPlugin.newSigMeshGroupInstance(group.getCanBeAddedGroup().getId());
            if(blueMeshGroup == null){
                groups.remove(group);
                processGroups(groups);
                return;
            }
            // The next device is sent only from this callback, so adds run strictly one after
            // another.
            blueMeshGroup.addDevice(device.getDevId(), new MeshGroupProgressResult(groups,group,device,devices,transferListener));
        } else {
            groups.remove(group);
            processGroups(groups);
        }
    }


    @Override
    public int execute(Object param) {
        return startTransfer((List<FilterGroup>) param);
    }



    /**
     * Returns STATE_DONE when the work continues asynchronously, and STATE_PASS_ON when there is
     * nothing to do and the next step has already been run.
     */
    public int startTransfer(List<FilterGroup> filterGroups ) {
        transferListener.onTransferStateChanged( 40 );
        // Kept so the end of the walk can hand on the full list; processGroups only shrinks the
        // copy.
        this.filterGroups = filterGroups;
        if(filterGroups!=null && filterGroups.size() > 0){
            cacheGroups(filterGroups);
            ArrayList<FilterGroup> filterGroupsClone = new ArrayList<>(filterGroups);
            // process groups
            processGroups(filterGroupsClone);
            return TransferStep.STATE_DONE;
        } else {
            getNextStep().execute(filterGroups);
            return TransferStep.STATE_PASS_ON;
        }
    }


    @Override
    public void onCleanup() {

    }

    /**
     * mesh 分组进度回调
     */
    class MeshGroupProgressResult implements IResultCallback {

        /**
         * Holds the walk's state for one add: the shared group copy, the current group and device,
         * and that group's device copy.
         */
        private final IDeviceTransferListener transferListener;
        private ArrayList<FilterGroup> groups;
        private FilterGroup group;
        private ComplexDeviceBean device;
        private final ArrayList<ComplexDeviceBean> devices;

        MeshGroupProgressResult(ArrayList<FilterGroup> groups, FilterGroup group, ComplexDeviceBean device, ArrayList<ComplexDeviceBean> devices, IDeviceTransferListener transferListener) {
            this.groups = groups;
            this.group = group;
            this.device = device;
            this.devices = devices;
            this.transferListener = transferListener;
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            // Error code 13015 marks the device with type 45, and every other code with type 40.
            if(TextUtils.equals(errorCode,"13015")){
                device.setErrorType(45);
            } else {
                device.setErrorType(40);
            }
            // A failure is recorded against the target group id and also reported to the listener,
            // whereas a success is only recorded.
            group.addBindErrorDevice(group.getCanBeAddedGroup().getId(), device);
            transferListener.bindDeviceToGroupByLocalError( group.getCanBeAddedGroup().getId(), device.getDevId(), errorMessage, errorCode);
            devices.remove(device);
            processGroupDevices(groups, group, devices);
        }

        @Override
        public void onSuccess() {
            group.addBindSucessDevice(group.getCanBeAddedGroup().getId(), device);
            devices.remove(device);
            processGroupDevices(groups, group, devices);
        }
    }
}
