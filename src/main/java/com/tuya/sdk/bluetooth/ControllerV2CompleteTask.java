/*
 * Delayed step posted by ControllerV2Callback.onSuccess; running it destroys that callback's
 * controller after success was reported.
 */
package com.tuya.sdk.bluetooth;

public class ControllerV2CompleteTask implements Runnable {
    public final ControllerV2Callback callback;

    public ControllerV2CompleteTask(ControllerV2Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.controller.destroy();
    }
}
