/*
 * Advances an ordered send by one step. When a response wait succeeds, it calls
 * SigMeshLocalGroup.sendCommand again with the same arguments and index + 1. An error goes to the
 * original caller's callback and ends the run.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.sdk.api.IResultCallback;

public class NextStepCallback implements IResultCallback {
    public final CommandStepListener commandStepListener;

    public NextStepCallback(CommandStepListener commandStepListener) {
        this.commandStepListener = commandStepListener;
    }

    @Override // com.tuya.smart.sdk.api.IResultCallback
    public void onError(String code, String error) {
        if (this.commandStepListener.callback != null) {
            this.commandStepListener.callback.onError(code, error);
        }
    }

    @Override // com.tuya.smart.sdk.api.IResultCallback
    public void onSuccess() {
        // The caller's callback is passed on unchanged, so it hears success only after the last
        // index has been answered.
        this.commandStepListener.group.sendCommand(this.commandStepListener.nodeId, this.commandStepListener.devKey, this.commandStepListener.tuyaSigMeshBean, this.commandStepListener.commands, this.commandStepListener.index + 1, this.commandStepListener.callback);
    }
}
