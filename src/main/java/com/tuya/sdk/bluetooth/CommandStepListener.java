/*
 * Handles the result of sending one message from an ordered list. When the send succeeds, it
 * starts a ResponseWaiter for the node and the message's response id. The result of that wait goes
 * to a NextStepCallback, which asks the group to send the entry at index + 1. When the send fails,
 * the error goes to the caller's callback and no further messages are sent.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.List;

public class CommandStepListener implements MeshCallbacks.SendCallback {
    public final ConfigMessage command;
    public final IResultCallback callback;
    /**
     * The same list is handed to every step of one run; only the index differs between listeners.
     */
    public final List commands;
    public final String devKey;
    public final SigMeshLocalGroup group;
    public final int index;
    public final String nodeId;
    public final TuyaSigMeshBean tuyaSigMeshBean;

    public CommandStepListener(SigMeshLocalGroup sigMeshLocalGroup, String nodeId, ConfigMessage command, IResultCallback callback, String devKey, TuyaSigMeshBean tuyaSigMeshBean, List commands, int index) {
        this.group = sigMeshLocalGroup;
        this.nodeId = nodeId;
        this.command = command;
        this.callback = callback;
        this.devKey = devKey;
        this.tuyaSigMeshBean = tuyaSigMeshBean;
        this.commands = commands;
        this.index = index;
    }

    @Override // com.tuya.sdk.bluetooth.MeshCallbacks.SendCallback
    public void onSuccess() {
        new ResponseWaiter(this.nodeId, this.command.getResponseId(), new NextStepCallback(this));
    }

    @Override // com.tuya.sdk.bluetooth.MeshCallbacks.SendCallback
    public void onFailure(String errorCode, String errorMsg) {
        if (this.callback != null) {
            this.callback.onError(errorCode, errorMsg);
        }
    }
}
