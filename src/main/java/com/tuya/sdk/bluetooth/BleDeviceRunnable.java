/*
 * Delayed task posted by BleDeviceCallback.onSuccess that calls
 * BleDeviceController.onConfigTimeoutOf with that callback's controller.
 */
package com.tuya.sdk.bluetooth;

public class BleDeviceRunnable implements Runnable {

    public final BleDeviceCallback owner;

    public BleDeviceRunnable(BleDeviceCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        BleDeviceController.onConfigTimeoutOf(owner.controller);
    }
}
