/*
 * Handles success and error the same way as WifiCallback: it forwards to the IResultCallback, then
 * releases the WifiV2Controller one second later on success or at once on error.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;

public class WifiResultCallback implements CompletionCallback {
    public final IResultCallback callback;
    public final WifiV2Controller controller;

    public WifiResultCallback(WifiV2Controller controller, IResultCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        L.d("tyble_WifiV2Controller", "onCommandSuccess() called");
        callback.onSuccess();
        controller.mHandler.postDelayed(new WifiResultRunnable(this), 1000);
    }

    @Override
    public void onError(Exception e) {
        L.e("tyble_WifiV2Controller", "onError: " + e.getMessage());
        // Reports the fixed code error with the exception message, then releases without delay so
        // a failed command frees the controller.
        callback.onError("error", e.getMessage());
        controller.onRelease();
    }

}
