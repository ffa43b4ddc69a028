/*
 * Constructing a group registers it with the device data manager as a dp report listener, and only
 * onDestroy removes it again. Sending reads the group's member ids from the cache and fans the dps
 * out through TuyaDevice.publish, one call per device, merging the results into one callback.
 * Reports come in for every device the manager reports on; one is passed on only when that device
 * is a current member and a listener is set.
 */
package com.tuya.sdk.device;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.sdk.api.IGroupListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaGroup;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

import java.util.List;
import java.util.Map;

/**
 * One group of the home: dps go to each of its devices; their reports come to the group listener.
 */
public class TuyaGroup implements ITuyaGroup, TuyaDeviceDataManager.DpReportListener {
    /**
     * Error code given when the group is not cached or has no devices.
     */
    static final String ERROR_NO_GROUP = "11003";

    private final long groupId;
    private IGroupListener listener;

    public TuyaGroup(long groupId) {
        this.groupId = groupId;
        TuyaDeviceDataManager.getInstance().registerDpReportListener(this);
    }

    @Override
    public void publishDps(String dps, IResultCallback callback) {
        publishDps(dps, TYDevicePublishModeEnum.TYDevicePublishModeAuto, callback);
    }

    /**
     * Sends the dps to every device of the group; the callback hears success when all went, or
     * the first error.
     */
    @Override
    public void publishDps(String dps, TYDevicePublishModeEnum mode, final IResultCallback callback) {
        GroupBean group = TuyaDeviceDataManager.getInstance().getGroupBean(groupId);
        // An uncached or empty group fails at once and nothing is published.
        if (group == null || group.devIds.isEmpty()) {
            callback.onError(ERROR_NO_GROUP, "no devices in group " + groupId);
            return;
        }
        // One-element arrays let the inner callbacks change the count and flag. Example: three
        // devices count down 3, 2, 1, 0 and success fires on the last; if the second fails,
        // onError fires once and the later results are ignored for the caller.
        final int[] left = {group.devIds.size()};
        final boolean[] failed = {false};
        for (String devId : group.devIds) {
            TuyaDevice.publish(devId, dps, mode, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    if (!failed[0]) {
                        failed[0] = true;
                        callback.onError(code, error);
                    }
                }

                @Override
                public void onSuccess() {
                    // Success needs every device to succeed; after any error the count still drops
                    // but success is never sent.
                    if (--left[0] == 0 && !failed[0]) {
                        callback.onSuccess();
                    }
                }
            });
        }
    }

    @Override
    public void publishZigBeeGroupDpsByLocal(String dps, IResultCallback callback) {
        // The same per-device fan-out, forced to the local mode.
        publishDps(dps, TYDevicePublishModeEnum.TYDevicePublishModeLocal, callback);
    }

    @Override
    public void registerGroupListener(IGroupListener listener) {
        this.listener = listener;
    }

    @Override
    public void unRegisterGroupListener() {
        listener = null;
    }

    @Override
    public void onDpReport(String devId, Map<String, Object> dps) {
        // Membership is read again on each report, so devices that joined or left since
        // construction are handled.
        GroupBean group = TuyaDeviceDataManager.getInstance().getGroupBean(groupId);
        List<String> devIds = group == null ? null : group.devIds;
        if (listener != null && devIds != null && devIds.contains(devId)) {
            // One update per device report, carrying the group id and the dps as JSON text.
            listener.onDpUpdate(groupId, JSON.toJSONString(dps));
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering lets the manager stop calling this group; without it reports keep arriving
        // after destroy.
        TuyaDeviceDataManager.getInstance().unRegisterDpReportListener(this);
        listener = null;
    }
}
