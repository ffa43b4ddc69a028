/*
 * Reports the outcome of a V4 controller activation to an IResultCallback and then destroys the
 * controller: at once on error, or 2000 ms after success through V4ActivateRunnable posted on the
 * controller's handler.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;

public class V4ActivateCallback implements CompletionCallback {
    public final IResultCallback callback;
    public final ControllerV4 controller;

    public V4ActivateCallback(ControllerV4 controller, IResultCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onError(Exception ex) {
        L.e("tyble_ControllerV4", "onError: " + ex.getMessage());
        // The error code is always the literal "error"; the message comes from the exception and
        // may be null.
        callback.onError("error", ex.getMessage());
        ((AbstractBleController) controller).destroy();
    }

    @Override
    public void onSuccess() {
        L.d("tyble_ControllerV4", "onCommandSuccess() called");
        // The caller hears of success before the delayed destroy is scheduled.
        callback.onSuccess();
        ((AbstractBleController) controller).handler.postDelayed(new V4ActivateRunnable(this), 2000L);
    }
}
