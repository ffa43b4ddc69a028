/*
 * Records the result of the local Zigbee publish started by MeshFallbackCallback. Either way it
 * first tells LocalConnectManager that the group's mesh id is finished, then increments the
 * sender's error or success count.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;

public class ZigbeeResultCallback implements IResultCallback {

    public final MeshFallbackCallback fallback;

    public ZigbeeResultCallback(MeshFallbackCallback fallback) {
        this.fallback = fallback;
    }

    @Override
    public void onError(String errorCode, String errorMsg) {
        L.e("", "zigbee control failure " + errorMsg);
        LocalConnectManager.getInstance().onConnectFinished(GroupDpSender.getGroup(fallback.sender).getMeshId());
        fallback.sender.recordError(errorCode, errorMsg);
    }

    @Override
    public void onSuccess() {
        L.d("", "zigbee send success " + GroupDpSender.getGroup(fallback.sender).getId());
        LocalConnectManager.getInstance().onConnectFinished(GroupDpSender.getGroup(fallback.sender).getMeshId());
        fallback.sender.recordSuccess();
    }
}
