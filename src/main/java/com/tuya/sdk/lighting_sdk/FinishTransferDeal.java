/*
 * Final step of the full chain: it receives the TransferResultSummary built by the earlier steps
 * and hands it to the listener's handleResult.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.bean.TransferResultSummary;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;

import java.util.List;

public class FinishTransferDeal extends TransferStep<TransferResultSummary> {

    public FinishTransferDeal(DefaultDeviceTransferListener transferListener) {
        // Home and area ids are -1 and the device list is null because this step uses only the
        // listener.
        super(-1, -1, null, transferListener);
    }

    @Override
    public void onCleanup() {

    }

    private void notifyGroupsChanged(List<FilterGroup> filterGroups) {
        if (filterGroups != null && filterGroups.size() > 0) {
            for (FilterGroup group : filterGroups) {
                if (group == null || group.getCanBeAddedGroup() == null) {
                    return;
                }
                LightingGroupManager.getInstance().fireGroupInfoChanged(group.getCanBeAddedGroup().getId());
            }
        }
    }

    @Override
    public int execute(TransferResultSummary result) {
        // With no listener the summary is dropped, and the step still returns STATE_DONE.
        if (transferListener != null) {
            transferListener.handleResult(result);
        }
        return TransferStep.STATE_DONE;
    }
}
