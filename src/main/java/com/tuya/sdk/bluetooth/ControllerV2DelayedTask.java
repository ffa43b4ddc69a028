/*
 * Delayed step posted by ControllerV2AltCallback.onSuccess; running it destroys that callback's
 * controller after success was reported.
 */
package com.tuya.sdk.bluetooth;

public class ControllerV2DelayedTask implements Runnable {
    public final ControllerV2AltCallback callback;

    public ControllerV2DelayedTask(ControllerV2AltCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.controller.destroy();
    }
}
