/*
 * Receives the mesh multicast result for a GroupDpSender. On success it bumps the sender's success
 * count. On failure it republishes the same converted dps as a local Zigbee group publish, whose
 * outcome ZigbeeResultCallback records.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.sdk.api.IResultCallback;

/**
 * Falls back to a local Zigbee group publish when the mesh multicast fails.
 */
public class MeshFallbackCallback implements IResultCallback {

    public final GroupDpSender sender;
    public final String dps;

    public MeshFallbackCallback(GroupDpSender sender, String dps) {
        this.sender = sender;
        this.dps = dps;
    }

    @Override
    public void onError(String errorCode, String errorMsg) {
        // A new group instance is created for each failure; it is not cached in the sender's
        // device map.
        GroupDpSender.getDevicePlugin(sender).newGroupInstance(GroupDpSender.getGroup(sender).getId()).publishZigBeeGroupDpsByLocal(dps, new ZigbeeResultCallback(this));
    }

    @Override
    public void onSuccess() {
        GroupDpSender.getSuccessCount(sender).getAndIncrement();
    }
}
