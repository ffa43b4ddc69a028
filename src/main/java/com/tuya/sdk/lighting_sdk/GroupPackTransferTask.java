/*
 * Extends TransferStep with group pack data for device transfer chains. A task can hold a
 * GroupPackBeanExt, a second device id list and a group pack key. propagateGroupPackBeanExt walks
 * the later steps through getNextStep and sets the bean on each step that is a
 * GroupPackTransferTask, skipping the others.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.bean.GroupPackBeanExt;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;

import java.util.List;

/**
 * 设备组合专用设备转移任务接口
 */
public abstract class GroupPackTransferTask<T> extends TransferStep<T> {

    public GroupPackTransferTask(long srcHomeId, long dstHomeId, List<String> devices, DefaultDeviceTransferListener listener) {
        super(srcHomeId, dstHomeId, devices, listener);
    }

    public GroupPackTransferTask(long srcHomeId, long dstHomeId, List<String> devices, List<String> devIds2, DefaultDeviceTransferListener listener) {
        super(srcHomeId, dstHomeId, devices, listener);
        this.devIds2 = devIds2;
    }

    public GroupPackBeanExt groupPackBeanExt;
    public List<String> devIds2;
    public String groupPackKey;

    public void setGroupPackBeanExt(GroupPackBeanExt groupPackBeanExt) {
        this.groupPackBeanExt = groupPackBeanExt;
    }

    public GroupPackBeanExt getGroupPackBeanExt() {
        return groupPackBeanExt;
    }

    /**
     * This method does not set the task's own bean; only the steps after it receive the value, and
     * the walk stops at the first null next step.
     */
    public void propagateGroupPackBeanExt(GroupPackBeanExt groupPackBeanExt) {
        TransferStep transferStep = this.getNextStep();
        while (transferStep != null) {
            if (transferStep instanceof GroupPackTransferTask) {
                ((GroupPackTransferTask) transferStep).setGroupPackBeanExt(groupPackBeanExt);
            }

            transferStep = transferStep.getNextStep();
        }
    }

}
