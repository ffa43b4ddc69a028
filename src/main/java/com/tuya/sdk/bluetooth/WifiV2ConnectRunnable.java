/*
 * Delayed task from WifiV2ConnectCallback.onSuccess that releases the owning callback's
 * controller.
 */
package com.tuya.sdk.bluetooth;

public class WifiV2ConnectRunnable implements Runnable {

    public final WifiV2ConnectCallback owner;

    public WifiV2ConnectRunnable(WifiV2ConnectCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.controller.release();
    }
}
