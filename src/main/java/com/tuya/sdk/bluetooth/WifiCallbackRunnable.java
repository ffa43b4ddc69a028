/*
 * Runs on the controller's handler after the success delay and releases the controller that
 * WifiCallback holds.
 */
package com.tuya.sdk.bluetooth;

public class WifiCallbackRunnable implements Runnable {
    public final WifiCallback wifiCallback;

    public WifiCallbackRunnable(WifiCallback wifiCallback) {
        this.wifiCallback = wifiCallback;
    }

    @Override
    public void run() {
        wifiCallback.controller.onRelease();
    }
}
