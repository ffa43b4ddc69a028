/*
 * Reports the outcome of the Zigbee resend made after a mesh multicast failed. Either way it marks
 * the mesh id's connection finished and then counts one result on the owning LocalControlManager,
 * so the group still adds exactly one result toward expectedCount. Unlike the direct Zigbee path,
 * an error here does not disconnect the device.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;

public class ZigbeeRetryCallback implements IResultCallback {
    public final MeshSendCallback sendCallback;

    public ZigbeeRetryCallback(MeshSendCallback sendCallback) {
        this.sendCallback = sendCallback;
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        L.e("LocalControlManager", "zigbee control failure " + errorMessage);
        LocalConnectManager.getInstance().onConnectFinished(sendCallback.bean.getMeshId());
        sendCallback.owner.onError(errorCode, errorMessage);
    }

    @Override
    public void onSuccess() {
        L.d("LocalControlManager", "zigbee send success " + sendCallback.bean.getId());
        LocalConnectManager.getInstance().onConnectFinished(sendCallback.bean.getMeshId());
        sendCallback.owner.onSuccess();
    }
}
