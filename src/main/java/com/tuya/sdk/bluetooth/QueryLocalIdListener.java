/*
 * Handles the send result of the subscription list query. A successful send starts a
 * SubscriptionListQuery for the node and the query's response id, and SubscriptionStatusCallback
 * receives the reply. A failed send goes to the caller's callback. devId is carried along only for
 * the server check that follows a successful reply.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.sdk.api.IResultCallback;

public class QueryLocalIdListener implements MeshCallbacks.SendCallback {
    public final IResultCallback callback;
    public final ConfigMessage command;
    public final String devId;
    public final SigMeshLocalGroup group;
    public final String nodeId;

    public QueryLocalIdListener(SigMeshLocalGroup sigMeshLocalGroup, String nodeId, ConfigMessage command, IResultCallback callback, String devId) {
        this.group = sigMeshLocalGroup;
        this.nodeId = nodeId;
        this.command = command;
        this.callback = callback;
        this.devId = devId;
    }

    @Override // com.tuya.sdk.bluetooth.MeshCallbacks.SendCallback
    public void onSuccess() {
        new SubscriptionListQuery(this.nodeId, this.command.getResponseId(), new SubscriptionStatusCallback(this));
    }

    @Override // com.tuya.sdk.bluetooth.MeshCallbacks.SendCallback
    public void onFailure(String errorCode, String errorMsg) {
        if (this.callback != null) {
            this.callback.onError(errorCode, errorMsg);
        }
    }
}
