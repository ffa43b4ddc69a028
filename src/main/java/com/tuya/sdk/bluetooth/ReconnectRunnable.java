/*
 * Calls BleDeviceController2.cancelTimeoutFor on the owner of the wrapped ActionCallback;
 * ActionCallback posts it with a delay after a success.
 */
package com.tuya.sdk.bluetooth;

public class ReconnectRunnable implements Runnable {
    public final ActionCallback outer;

    public ReconnectRunnable(ActionCallback thizz) {
        this.outer = thizz;
    }

    @Override
    public void run() {
        BleDeviceController2.cancelTimeoutFor(outer.owner);
    }
}
