/*
 * Passes a completion result to an IResultCallback and then releases the WifiV2Controller: 1000 ms
 * later on success, at once on error.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;

public class WifiCallback implements CompletionCallback {
    public final IResultCallback callback;
    public final WifiV2Controller controller;

    public WifiCallback(WifiV2Controller controller, IResultCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        L.d("tyble_WifiV2Controller", "onCommandSuccess() called");
        callback.onSuccess();
        // The caller hears of success first; release is put off one second through the
        // controller's handler by WifiCallbackRunnable.
        controller.mHandler.postDelayed(new WifiCallbackRunnable(this), 1000);

    }

    @Override
    public void onError(Exception e) {
        L.e("tyble_WifiV2Controller", "onError: " + e.getMessage());
        callback.onError("error", e.getMessage());
        controller.onRelease();
    }

}
