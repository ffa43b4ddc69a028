/*
 * Copies each FilterGroup's need-delete devices into its remove-success map under the target
 * group's id, then caches the groups and runs the next step. A later step reading that map then
 * treats these devices as removed from that group. All work is local and synchronous, so the
 * recursion over the copied list finishes before transferGroups returns.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;

import java.util.ArrayList;
import java.util.List;

public class RemovedDeviceRecorder extends TransferStep<List<FilterGroup>> {

    public RemovedDeviceRecorder(long homeId, long areaId, List<String> devIds,
                                 DefaultDeviceTransferListener transferListener) {
        super(homeId, areaId, devIds, transferListener);
    }

    @Override
    public void onCleanup() {

    }

    @Override
    public int execute(List<FilterGroup> filterGroups) {
        return transferGroups(filterGroups);
    }

    public int transferGroups(final List<FilterGroup> filterGroups) {
        this.filterGroups = filterGroups;
        if (filterGroups == null || filterGroups.size() <= 0) {
            // An empty list returns STATE_PASS_ON without calling the next step. dispatch then
            // forwards it, while a direct execute call ends the chain here.
            return TransferStep.STATE_PASS_ON;
        } else {
            processGroups(new ArrayList<>(filterGroups));
            return TransferStep.STATE_DONE;
        }
    }

    private void processGroups( final ArrayList<FilterGroup> groups) {
        if(groups.size() <= 0){
            //把转分区后的组信息保存起来
            cacheGroups(filterGroups);
            TransferStep nextStep = getNextStep();
            nextStep.execute(filterGroups);
            return;
        }

        final FilterGroup filterGroup = groups.get(0);
        // Groups without need-delete devices or without a target group have nothing to record and
        // are skipped.
        if(filterGroup == null || filterGroup.getNeedDeleteDevices() == null || filterGroup.getNeedDeleteDevices().size() <= 0
                || filterGroup.getCanBeAddedGroup() == null){
            groups.remove(filterGroup);
            processGroups(groups);
            return;
        }

        addRemovedDevices(filterGroup);
        groups.remove(filterGroup);
        processGroups(groups);
    }

    private void addRemovedDevices(FilterGroup filterGroup){
        if(filterGroup == null || filterGroup.getCanBeAddedGroup() == null) return;
        filterGroup.addRemoveSucessDevices(filterGroup.getCanBeAddedGroup().getId(),
                filterGroup.getNeedDeleteDevices());
    }
}
