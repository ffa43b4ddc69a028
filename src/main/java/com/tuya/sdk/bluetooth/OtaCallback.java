/*
 * Drives OTA sending: each successful chunk schedules OtaRetryTask 20 ms later, and a failure
 * records BLE_OTA_SEND_FAIL and sends handler message 304.
 */
package com.tuya.sdk.bluetooth;

/**
 * OTA回调
 *
 */
public class OtaCallback implements CompletionCallback {
    public final BleControllerV1 controller;

    public OtaCallback(BleControllerV1 controller) {
        this.controller = controller;
    }

    @Override
    public void onError(Exception e) {
        controller.otaErrorCode = "BLE_OTA_SEND_FAIL";
        controller.handler.sendEmptyMessage(304);
    }

    @Override
    public void onSuccess() {
        controller.handler.postDelayed(new OtaRetryTask(this), 20);
    }

}
