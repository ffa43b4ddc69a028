/*
 * Gathers the outcome of a device transfer: the resulting filter groups and the cloud device task
 * result, as handed to IDeviceTransferListener.handleResult.
 */
package com.tuya.smart.lighting.sdk.bean;

import java.util.List;

public class TransferResultSummary {
    public List<FilterGroup> filterGroups;
    public DeviceTaskResultBean updateDevicesByCloudResult;

    public List<FilterGroup> getFilterGroups() {
        return filterGroups;
    }

    public void setFilterGroups(List<FilterGroup> filterGroups) {
        this.filterGroups = filterGroups;
    }

    public DeviceTaskResultBean getUpdateDevicesByCloudResult() {
        return updateDevicesByCloudResult;
    }

    public void setUpdateDevicesByCloudResult(DeviceTaskResultBean updateDevicesByCloudResult) {
        this.updateDevicesByCloudResult = updateDevicesByCloudResult;
    }
}
