/*
 * Posted by WifiResultCallback after a success and run 1000 ms later, it releases the callback's
 * WifiV2Controller.
 */
package com.tuya.sdk.bluetooth;

public class WifiResultRunnable implements Runnable {
    public final WifiResultCallback resultCallback;

    public WifiResultRunnable(WifiResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void run() {
        resultCallback.controller.onRelease();
    }
}
