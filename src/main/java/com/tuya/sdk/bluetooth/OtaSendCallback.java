/*
 * Handles the result of one OTA send for a BleControllerV1Plus. Failure stores BLE_OTA_SEND_FAIL
 * in otaErrorCode before sending message 304 to the handler, while success posts ResendTask with a
 * delay of 30.
 */
package com.tuya.sdk.bluetooth;

public class OtaSendCallback implements CompletionCallback {
    public final BleControllerV1Plus controller;

    public OtaSendCallback(BleControllerV1Plus ble_controller) {
        this.controller = ble_controller;
    }

    @Override
    public void onError(Exception w_ex) {
        this.controller.otaErrorCode = "BLE_OTA_SEND_FAIL";
        controller.handler.sendEmptyMessage(304);
    }

    @Override
    public void onSuccess() {
        this.controller.handler.postDelayed(new ResendTask(this), 30);
    }
}
