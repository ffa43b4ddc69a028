/*
 * Completion handler for a ControllerV2 command that passes the outcome to an IResultCallback and
 * then destroys the controller. On error, it forwards the exception message and destroys the
 * controller immediately. On success, it posts ControllerV2CompleteTask on the controller's
 * handler with a delay of 2000, so destruction happens later.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;

public class ControllerV2Callback implements CompletionCallback {
    public final ControllerV2 controller;
    public final IResultCallback callback;

    public ControllerV2Callback(ControllerV2 controllerV2, IResultCallback w_callback) {
        this.controller = controllerV2;
        this.callback = w_callback;
    }

    @Override
    public void onError(Exception w_ex) {
        L.e("tyble_ControllerV2", "onError: " + w_ex.getMessage());
        this.callback.onError("error", w_ex.getMessage());
        controller.destroy();
    }

    @Override
    public void onSuccess() {
        L.d("tyble_ControllerV2", "onCommandSuccess() called");
        this.callback.onSuccess();
        controller.handler.postDelayed(new ControllerV2CompleteTask(this), 2000);
    }
}
