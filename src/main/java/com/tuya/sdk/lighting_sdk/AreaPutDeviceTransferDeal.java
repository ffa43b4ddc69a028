/*
 * Puts the devices that no filter group covers directly into the target area through the area
 * plugin, then hands a TransferResultSummary to the next step. transferDevices stores the groups,
 * findRemainingDevices subtracts every group member from the step's device ids, and
 * putDevicesInArea sends what is left in one cloud request. On success the changed devices are
 * announced to the area observers before the chain moves on. On failure all requested devices are
 * marked failed, and the chain still moves on.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ILightingPlugin;
import com.tuya.smart.lighting.sdk.api.ILightingAreaPlugin;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.DeviceTaskResultBean;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.bean.TransferResultSummary;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 将设备放入对应的分区
 */
public class AreaPutDeviceTransferDeal extends TransferStep {

    public AreaPutDeviceTransferDeal(long homeId, long areaId, List devIds, DefaultDeviceTransferListener transferListener) {
        super(homeId, areaId, devIds, transferListener);
    }

    @Override
    public void onCleanup() {

    }

    @Override
    public int execute(Object result) {
        return transferDevices((List<FilterGroup>) result);
    }

    private void putDevicesInArea(List<String> remainedDevices) {
        // The summary always carries the filter groups, whether or not any device is sent to the
        // cloud.
        final TransferResultSummary summary = new TransferResultSummary();
        summary.setFilterGroups(filterGroups);
        if (remainedDevices == null || remainedDevices.isEmpty()) {
            //没有需要放入分区的设备,直接交给下一步
            getNextStep().execute(summary);
            return;
        }

        ILightingAreaPlugin lightingAreaPlugin = PluginManager.service(ILightingAreaPlugin.class);
        // Without the area plugin the error is reported and the next step is never called.
        if (lightingAreaPlugin == null) {
            transferListener.onError("", "internal error,lightingAreaPlugin cannot be null");
            return;
        }

        lightingAreaPlugin.newAreaInstance(homeId, areaId).requestPutDeviceInArea(remainedDevices, new ITuyaResultCallback<DeviceTaskResultBean>() {
            @Override
            public void onSuccess(DeviceTaskResultBean result) {
                // forwardTaskResult runs before the next step, so observers learn of the area
                // change first.
                summary.setUpdateDevicesByCloudResult(result);
                forwardTaskResult(AreaPutDeviceTransferDeal.this,result);
                getNextStep().execute(summary);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                // A failed request still yields a result: every device that was sent is listed as
                // failed, so the next step sees them.
                DeviceTaskResultBean errorResult = new DeviceTaskResultBean();
                errorResult.setFailed(remainedDevices);
                summary.setUpdateDevicesByCloudResult(errorResult);
                getNextStep().execute(summary);
            }
        });
    }

    private void notifyDeviceAreaChanged(DeviceTaskResultBean result){
        // Only devices in the success list are announced; a null result or a null success list
        // announces nothing.
        if (result == null||result.getSuccess() == null){
            return;
        }
        List<DeviceTaskResultBean.TaskResultBean> success = result.getSuccess();
        ArrayList<String> changedDevIds = new ArrayList<>();
        for (DeviceTaskResultBean.TaskResultBean taskResultBean : success) {
            changedDevIds.add(taskResultBean.getDevId());
        }

        ILightingAreaPlugin lightingService = PluginManager.service(ILightingAreaPlugin.class);
        ILightingPlugin lightingPlugin = PluginManager.service(ILightingPlugin.class);
        if (lightingService == null){
            return;
        }
        // Stays empty when the lighting plugin or the current area info is missing; the change is
        // still announced with the area id.
        String areaName="";
        if (lightingPlugin != null){
            SimpleAreaBean areaBean = lightingPlugin.getAreaDisposeInstance().getCurrentAreaInfo(areaId);
            if (areaBean != null){
                areaName = areaBean.getName();
            }
        }
        lightingService.getAreaObserverManager().getDeviceAreaTrigger().onDeviceAreaChanged(changedDevIds, areaName, areaId);
    }

    private List<String> findRemainingDevices(List<FilterGroup> filterGroups) {
        // Works on a copy so that the step's own device list is not changed. For example, devIds
        // [a, b, c] and one group holding b give [a, c].
        List<String> remainedDevices = new ArrayList<>(devIds);
        // 检查是否还有未转移的设备
        if (filterGroups != null && filterGroups.size() > 0) {
            // 去掉已在过滤群组中的设备
            for (FilterGroup group : filterGroups) {
                if (group == null) {
                    continue;
                }
                if (group.getDevices() != null && group.getDevices().size() > 0) {
                    for (ComplexDeviceBean device : group.getDevices()) {
                        // remove(Object) drops only the first match, so an id listed twice in
                        // devIds loses one copy per group device that carries it.
                        if (remainedDevices.contains(device.getDevId())) {
                            remainedDevices.remove(device.getDevId());
                        }
                    }
                }
            }
        }
        return remainedDevices;
    }

    public int transferDevices(List<FilterGroup> filterGroups) {
        this.filterGroups = filterGroups;
        //是否存在需转移的设备
        List<String> remainedList = findRemainingDevices(filterGroups);
        putDevicesInArea(remainedList);
        // Always returns STATE_DONE; the real outcome arrives asynchronously through the chain.
        return TransferStep.STATE_DONE;
    }

    /**
     * 设备放入分区成功后,通知设备所在分区已变更
     * @param deal
     * @param taskResultBean 设备任务转移结果
     */
    public static void forwardTaskResult(AreaPutDeviceTransferDeal deal,DeviceTaskResultBean taskResultBean){
        deal.notifyDeviceAreaChanged(taskResultBean);
    }
}
