/*
 * Declares callbacks for a device move or group edit chain. They carry an int progress value, the
 * final FilterGroup list or a TransferResultSummary, and a general error message and code. Four
 * more error callbacks each name the group or area involved, the affected device ids, and an error
 * message and code.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.bean.TransferResultSummary;

import java.util.List;

/**
 * Told of the progress and outcome of a device move or group edit chain.
 */
public interface IDeviceTransferListener {
    void onTransferStateChanged(int progress);

    void onResult(List<FilterGroup> filterGroups);

    void handleResult(TransferResultSummary summary);

    void onError(String errorMsg, String errorCode);

    /**
     * Takes a list of device ids, while the local variant below takes a single device id.
     */
    void bindDeviceToGroupByGroupError(long groupId, List<String> devIds, String errorMsg, String errorCode);

    void bindDeviceToGroupByLocalError(long groupId, String devId, String errorMsg, String errorCode);

    void removeDeviceFromGroupByCloudError(long groupId, List<String> devIds, String errorMsg, String errorCode);

    void saveDevicesToNewAreaError(long areaId, List<String> devIds, String errorMsg, String errorCode);
}
