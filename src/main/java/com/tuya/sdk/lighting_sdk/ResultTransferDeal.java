/*
 * Ends the shorter transfer chains. It gives the final group list to the listener twice, once as
 * is through onResult and once wrapped in a TransferResultSummary through handleResult, then
 * announces each group's target group as changed.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.bean.TransferResultSummary;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;

import java.util.List;

public class ResultTransferDeal extends TransferStep {

    public ResultTransferDeal(long homeId, long areaId, List devIds, DefaultDeviceTransferListener transferListener) {
        super(homeId, areaId, devIds, transferListener);
    }

    @Override
    public void onCleanup() {

    }

    @Override
    public int execute(Object result) {
        return transferDevices((List<FilterGroup>) result);
    }

    private void notifyGroupsChanged(List<FilterGroup> filterGroups) {
        if (filterGroups != null && filterGroups.size() > 0) {
            for (FilterGroup group : filterGroups) {
                // A null group, or one without a target group, stops the loop, so the groups after
                // it are not announced.
                if (group == null || group.getCanBeAddedGroup() == null) {
                    return;
                }
                LightingGroupManager.getInstance().fireGroupInfoChanged(group.getCanBeAddedGroup().getId());
            }
        }
    }

    public int transferDevices(List<FilterGroup> filterGroups) {
        if (transferListener != null) {
            transferListener.onResult(filterGroups);
            TransferResultSummary resultSummary = new TransferResultSummary();
            resultSummary.setFilterGroups(filterGroups);
            transferListener.handleResult(resultSummary);
        }
        // Runs even when there is no listener, so group change events are fired either way.
        notifyGroupsChanged(filterGroups);
        return TransferStep.STATE_DONE;
    }
}
