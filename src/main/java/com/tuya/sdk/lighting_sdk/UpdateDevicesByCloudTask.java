/*
 * Sends the cloud part of a transfer to the group pack. It reads the add and delete device lists
 * from the inherited groupPackBeanExt and calls updateDevicesByIds through the group pack plugin.
 * Whether that call succeeds, fails or is skipped because both lists are empty, the next step
 * receives a TransferResultSummary holding the incoming filter groups. The cloud result is added
 * to it only on success.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ITuyaLightingGroupPackPlugin;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.DeviceTaskResultBean;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.bean.GroupPackBeanExt;
import com.tuya.smart.lighting.sdk.bean.TransferResultSummary;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;

import java.util.ArrayList;
import java.util.List;

public class UpdateDevicesByCloudTask extends GroupPackTransferTask {

    public UpdateDevicesByCloudTask(long homeId, long areaId, List devIds, DefaultDeviceTransferListener listener) {
        super(homeId, areaId, devIds, listener);
    }

    /**
     * Starts from a copy of devIds and removes every id found in the groups' device lists.
     * Example: devIds [a,b,c] with a group holding [b,d] gives [a,c]. Since remove drops one
     * occurrence per call, a repeated id loses one copy for each group device that names it.
     */
    private List<String> collectRemainingDevIds(List<FilterGroup> filterGroups) {
        ArrayList<String> remainingDevices = new ArrayList<>(devIds);
        if (devIds == null || devIds.isEmpty() || filterGroups == null || filterGroups.isEmpty()) {
            return remainingDevices;
        }

        for (FilterGroup group : filterGroups) {
            List<ComplexDeviceBean> deviceBeans = group.getDevices();
            if (deviceBeans == null) {
                continue;
            }

            for (ComplexDeviceBean bean : deviceBeans) {
                if (devIds.contains(bean.getDevId())) {
                    remainingDevices.remove(bean.getDevId());
                }
            }
        }

        return remainingDevices;
    }

    public int executeWithFilterGroups(List<FilterGroup> filterGroups) {
        // Without an ext the task reports an error and stops the chain.
        if (groupPackBeanExt == null) {
            transferListener.onError("", "internal error,SaveDevicesToGroupPackByCloudDeal#mGroupPackBean cannot be null");
            return TransferStep.STATE_DONE;
        }

        // The cloud call is skipped only when both lists are null or empty. If either has entries,
        // both are passed as they are, so one may be null.
        if (groupPackBeanExt.getDevicesForAddByCloud() == null
                || groupPackBeanExt.getDevicesForAddByCloud().size() <= 0) {

            if (groupPackBeanExt.getDevicesForDeleteByCloud() == null
                    || groupPackBeanExt.getDevicesForDeleteByCloud().size() <= 0) {
                TransferResultSummary transferResultSummary = new TransferResultSummary();
                transferResultSummary.setFilterGroups(filterGroups);
                getNextStep().execute(transferResultSummary);
                return TransferStep.STATE_DONE;
            }

        }

        ITuyaLightingGroupPackPlugin GroupPackPlugin = PluginManager.service(ITuyaLightingGroupPackPlugin.class);
        GroupPackPlugin.newGroupPackInstance(homeId, groupPackBeanExt.getGroupPackageId()).updateDevicesByIds(groupPackBeanExt.getDevicesForAddByCloud(), groupPackBeanExt.getDevicesForDeleteByCloud(), new ITuyaResultCallback<DeviceTaskResultBean>() {
            @Override
            public void onSuccess(DeviceTaskResultBean result) {
                TransferResultSummary transferResultSummary = new TransferResultSummary();
                transferResultSummary.setFilterGroups(filterGroups);
                transferResultSummary.setUpdateDevicesByCloudResult(result);
                getNextStep().execute(transferResultSummary);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                // A cloud error is not sent to the listener; the chain continues with a summary
                // that has no cloud result.
                TransferResultSummary transferResultSummary = new TransferResultSummary();
                transferResultSummary.setFilterGroups(filterGroups);
                getNextStep().execute(transferResultSummary);
            }
        });

        // Returned right after the request starts; the summary reaches the next step later, from a
        // callback.
        return TransferStep.STATE_DONE;
    }

    @Override
    public void onCleanup() {

    }

    @Override
    public int execute(Object o) {
        return executeWithFilterGroups((List) o);
    }
}
