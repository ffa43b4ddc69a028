/*
 * Forwards a CompletionCallback outcome to an IResultCallback, then releases the WifiV2Controller.
 * Release happens at once on error, or one second after success through WifiV2ActivateRunnable on
 * the BaseConnect handler.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;

public class WifiV2ActivateCallback implements CompletionCallback {

    public final IResultCallback callback;
    public final WifiV2Controller controller;

    public WifiV2ActivateCallback(WifiV2Controller controller, IResultCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onError(Exception ex) {
        L.e("tyble_WifiV2Controller", "onError: " + ex.getMessage());
        // The error code is always the literal "error"; only the exception message varies.
        callback.onError("error", ex.getMessage());
        controller.release();
    }

    @Override
    public void onSuccess() {
        L.d("tyble_WifiV2Controller", "onCommandSuccess() called");
        callback.onSuccess();
        ((BaseConnect) controller).handler.postDelayed(new WifiV2ActivateRunnable(this), 1000L);
    }
}
