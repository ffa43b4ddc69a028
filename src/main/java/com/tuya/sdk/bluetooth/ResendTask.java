/*
 * Runnable posted by OtaSendCallback.onSuccess that calls BleControllerV1Plus.sendOtaDataOf on the
 * same controller, so each successful send triggers another send.
 */
package com.tuya.sdk.bluetooth;

public class ResendTask implements Runnable {
    public final OtaSendCallback sendCallback;

    public ResendTask(OtaSendCallback sendCallback) {
        this.sendCallback = sendCallback;
    }

    @Override
    public void run() {
        BleControllerV1Plus.sendOtaDataOf(sendCallback.controller);
    }
}
