/*
 * The error callbacks here take errorMsg before errorCode, the reverse of the order in the sdk.api
 * callbacks. Each per-step error names the group or area id it concerns.
 */
package com.tuya.smart.lighting.sdk.impl;

import com.tuya.smart.lighting.sdk.api.IDeviceTransferListener;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.bean.TransferResultSummary;

import java.util.List;

/**
 * A transfer listener that ignores every event; callers override the ones they need.
 */
public class DefaultDeviceTransferListener implements IDeviceTransferListener {
    /**
     * The progress value is passed through unchecked; no range is enforced here.
     */
    @Override
    public void onTransferStateChanged(int progress) {
    }

    /**
     * onResult and handleResult are separate; overriding one does not forward to the other, and
     * only handleResult also sees the cloud device task result.
     */
    @Override
    public void onResult(List<FilterGroup> filterGroups) {
    }

    @Override
    public void handleResult(TransferResultSummary summary) {
    }

    @Override
    public void onError(String errorMsg, String errorCode) {
    }

    /**
     * The cloud group-binding error gets a list of device ids, while the local one below gets a
     * single devId.
     */
    @Override
    public void bindDeviceToGroupByGroupError(long groupId, List<String> devIds, String errorMsg, String errorCode) {
    }

    @Override
    public void bindDeviceToGroupByLocalError(long groupId, String devId, String errorMsg, String errorCode) {
    }

    @Override
    public void removeDeviceFromGroupByCloudError(long groupId, List<String> devIds, String errorMsg, String errorCode) {
    }

    @Override
    public void saveDevicesToNewAreaError(long areaId, List<String> devIds, String errorMsg, String errorCode) {
    }
}
