package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;

/**
 * Reports a command result to the caller, updates the device state, then destroys the controller.
 */
public class CommandCallback implements CompletionCallback {
    public final BleControllerV1Plus controller;
    public final IResultCallback callback;

    public CommandCallback(BleControllerV1Plus ble_controller, IResultCallback w_callback) {
        this.controller = ble_controller;
        this.callback = w_callback;
    }

    @Override
    public void onError(Exception w_ex) {
        L.e("tyble_ControllerV1_PLUS", "onError: " + w_ex.getMessage());
        this.callback.onError("error", "cmd send error");
        // A send error does not prove the command failed, so the state message says it may still
        // have succeeded.
        this.controller.updateDeviceState(false, "cmd send error ,maybe success");
        controller.destroy2();
    }

    @Override
    public void onSuccess() {
        L.d("tyble_ControllerV1_PLUS", "onCommandSuccess: ");
        this.callback.onSuccess();
        this.controller.updateDeviceState(true, "");
        // Teardown is delayed by 1000 ms rather than done at once, while error handling destroys
        // immediately.
        controller.handler.postDelayed(new CommandCompleteTask(this), 1000);
    }
}
