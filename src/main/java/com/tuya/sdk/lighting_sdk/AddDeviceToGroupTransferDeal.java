/*
 * Binds devices to Zigbee groups, one target group at a time, as one step of a transfer chain.
 * transferDevices reports state 40, keeps the incoming group list, and walks a copy of it. For
 * each group taken from the head of the copy, all its devices go out in one addDeviceToGroup call,
 * each device is filed on the group as bound or failed, and the group is then dropped from the
 * copy. The walk continues from inside the callback, so groups are handled strictly in sequence.
 * Once the copy is empty, the original list is passed to the next step.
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

public class AddDeviceToGroupTransferDeal extends TransferStep {

    /**
     * Looked up once from PluginManager when the class is loaded and shared by all instances.
     */
    public static final ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);

    public AddDeviceToGroupTransferDeal(long homeId, long areaId, List devIds, DefaultDeviceTransferListener transferListener) {
        super(homeId, areaId, devIds, transferListener);
    }

    @Override
    public void onCleanup() {

    }

    @Override
    public int execute(Object result) {
        // The previous step must hand over a List<FilterGroup>; a value that is not a List fails
        // here with a ClassCastException.
        return transferDevices((List<FilterGroup>) result);
    }

    /**
     * Always takes the head of the working copy, and removes a group only after it has been fully
     * handled, so the list shrinks by one per round and the recursion ends when it is empty. With
     * groups [G1, G2], G1 is bound and removed, then G2, and then filterGroups goes to the next
     * step.
     */
    private void addDevicesToGroups(final ArrayList<FilterGroup> groups) {
        if (groups == null || groups.size() <= 0) {
            //所有群组都已处理
            getNextStep().execute(filterGroups);
            return;
        }

        FilterGroup group = groups.get(0);
        // A null group, a group with no devices, or a group with no target group is dropped
        // without any request, and the walk moves on.
        if (group == null || group.getDevices() == null || group.getDevices().size() <= 0 || group.getCanBeAddedGroup() == null) {
            //异常数据，跳过
            groups.remove(group);
            addDevicesToGroups(groups);
        } else {
            // Copies the device list so that the later clear() empties only this working batch,
            // not the group's own devices.
            final ArrayList<ComplexDeviceBean> devices = new ArrayList<>(group.getDevices());
            addDevicesToGroup(groups, group, devices);
        }
    }

    private void addDevicesToGroup(ArrayList<FilterGroup> groups, final FilterGroup group, ArrayList<ComplexDeviceBean> devices) {
        if (devices == null || devices.size() <= 0) {
            // 当前分组成员设备都已处理
            groups.remove(group);
            addDevicesToGroups(groups);
        } else {
            bindGroupDevices(groups, group, devices);
        }
    }

    private void bindGroupDevices(ArrayList<FilterGroup> groups, final FilterGroup group, final ArrayList<ComplexDeviceBean> devices) {
        if (devices == null || devices.size() <= 0) {
            //跳过未处理事项
            groups.remove(group);
            addDevicesToGroups(groups);
            return;
        }
        // If no group instance can be made for the target group id, the group is skipped and none
        // of its devices are filed as bound or failed.
        ITuyaZigbeeGroup zigbeegroup = devicePlugin.newZigbeeGroupInstance(group.getCanBeAddedGroup().getId());
        if (zigbeegroup == null) {
            groups.remove(group);
            addDevicesToGroups(groups);
            return;
        }
        // The first device's mesh id stands for the whole batch, while every device id of the
        // group goes into the same request.
        ComplexDeviceBean bossdevice = devices.get(0);
        List<String> devIds = collectDevIds(devices);
        zigbeegroup.addDeviceToGroup(bossdevice.getMeshId(), devIds, group.getCanBeAddedGroup().getLocalId(), new ITuyaResultCallback<ZigbeeGroupCreateResultBean>() {
            @Override
            public void onSuccess(ZigbeeGroupCreateResultBean zigbeeGroupCreateResultBean) {
                if (zigbeeGroupCreateResultBean == null) {
                    transferListener.onError("add zigbee device to group error.", "");
                    return;
                }
                // A device counts as bound only if its id is in the returned success list; every
                // other device of the batch is filed as a bind error.
                if (zigbeeGroupCreateResultBean.getSuccess() != null) {
                    List<String> bindSuccessDevices = zigbeeGroupCreateResultBean.getSuccess();
                    for (ComplexDeviceBean deviceBean : devices) {
                        if (bindSuccessDevices.contains(deviceBean.getDevId())) {
                            group.addBindSucessDevice(group.getCanBeAddedGroup().getId(), deviceBean);
                        } else {
                            group.addBindErrorDevice(group.getCanBeAddedGroup().getId(), deviceBean);
                        }
                    }
                } else {
                    //没有成功列表时，全部记为绑定失败
                    for (ComplexDeviceBean deviceBean : devices) {
                        group.addBindErrorDevice(group.getCanBeAddedGroup().getId(), deviceBean);
                    }
                }
                // Emptying the batch makes the next call take the empty branch, which removes this
                // group and continues with the next one, so each group gets a single bind request.
                devices.clear();
                bindGroupDevices(groups, group, devices);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                for (ComplexDeviceBean deviceBean : devices) {
                    // On a failed request, every device of the batch gets error type 40, is filed
                    // as a bind error and is reported to the listener one by one.
                    deviceBean.setErrorType(40);
                    group.addBindErrorDevice(group.getCanBeAddedGroup().getId(), deviceBean);
                    transferListener.bindDeviceToGroupByLocalError(group.getCanBeAddedGroup().getId(), deviceBean.getDevId(), errorMessage, errorCode);
                }
                devices.clear();
                bindGroupDevices(groups, group, devices);
            }
        });
    }

    public int transferDevices(List<FilterGroup> filterGroups) {
        transferListener.onTransferStateChanged(40);
        // Stored before the walk, because the final next-step call forwards this field rather than
        // the shrinking copy.
        this.filterGroups = filterGroups;
        if (filterGroups == null || filterGroups.size() <= 0) {
            // Returns STATE_PASS_ON without calling the next step when there are no groups, so the
            // chain stops here.
            return TransferStep.STATE_PASS_ON;
        }

        cacheGroups(filterGroups);
        // Passes a copy because addDevicesToGroups removes groups as it finishes them; STATE_DONE
        // is returned before the asynchronous binding completes.
        addDevicesToGroups(new ArrayList<>(filterGroups));

        return TransferStep.STATE_DONE;
    }
}
