/*
 * Delayed task from WifiV2ActivateCallback.onSuccess that releases the owning callback's
 * WifiV2Controller.
 */
package com.tuya.sdk.bluetooth;

public class WifiV2ActivateRunnable implements Runnable {

    public final WifiV2ActivateCallback owner;

    public WifiV2ActivateRunnable(WifiV2ActivateCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.controller.release();
    }
}
