package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 将过滤后的每个分组中的设备绑定到该组可添加的分组上
 */

public class BoundDeviceRecorder extends TransferStep {

    public BoundDeviceRecorder(long homeId, long areaId, List devs, DefaultDeviceTransferListener listener) {
        super(homeId, areaId, devs, listener);
    }

    /**
     * Consumes the list from the front one group at a time; only groups with devices and a target
     * group are bound, the rest are dropped. When the copy is empty the full original list is
     * cached and handed to the next step, so execute runs exactly once per call.
     */
    private void bindGroupsRecursively(ArrayList<FilterGroup> groups) {
        if (groups.size() <= 0) {
            //递归结束,绑定data到cache
            cacheGroups(filterGroups);
            // The full original list, skipped groups included, is what gets cached and passed to
            // the next step.
            getNextStep().execute(filterGroups);
        } else {
            FilterGroup group = groups.get(0);
            // Groups with no devices or no target group are skipped, not failed.
            if (group != null && group.getDevices() != null && group.getDevices().size() > 0 && group.getCanBeAddedGroup() != null) {
                bindGroup(group);
                // remove(Object) drops the first equal element, which is the head just read; this
                // also holds for a null head.
                groups.remove(group);
                bindGroupsRecursively(groups);
            } else {
                groups.remove(group);
                bindGroupsRecursively(groups);
            }
        }


    }


    /**
     * Records the group's devices as bound under the target group's id; nothing is sent to a
     * device here.
     */
    private void bindGroup(final FilterGroup group) {
        if (group == null || group.getCanBeAddedGroup() == null) {
            //分组为空或该组下无法添加设备时直接跳过
            return;
        }
        group.addBindSucessDevice(group.getCanBeAddedGroup().getId(), group.getDevices());
    }


    /**
     * 绑定所有过滤后的分组，列表为空时返回STATE_PASS_ON
     */
    public int bindFilterGroups(List<FilterGroup> filteredGroupList) {
        // Stored before the empty check, so a null or empty list still replaces the previous
        // filterGroups.
        this.filterGroups = filteredGroupList;
        if (filteredGroupList == null || filteredGroupList.size() <= 0) {
            // On empty input the next step is not run from here.
            return TransferStep.STATE_PASS_ON;
        }
        // Recursion works on a copy so removals do not touch filterGroups, which is cached and
        // passed on afterwards. Recursion depth equals the list size.
        bindGroupsRecursively(new ArrayList<>(filteredGroupList));
        return TransferStep.STATE_DONE;
    }


    @Override
    public void onCleanup() {

    }

    @Override
    public int execute(Object data) {
        // An argument that is not a List throws ClassCastException here. Wrong element types fail
        // only later, when groups are read.
        return bindFilterGroups((List<FilterGroup>) data);
    }
}
