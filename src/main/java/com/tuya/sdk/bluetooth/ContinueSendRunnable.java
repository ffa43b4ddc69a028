/*
 * Runnable posted by SendOverCallback that calls continueSend on the delegate it holds, sending
 * the next firmware chunk.
 */
package com.tuya.sdk.bluetooth;

public class ContinueSendRunnable implements Runnable {
    public final SendOverCallback sendOverCallback;

    public ContinueSendRunnable(SendOverCallback callback) {
        this.sendOverCallback = callback;
    }

    @Override
    public void run() {
        P1NormalDelegate.continueSend(this.sendOverCallback.parent);
    }
}
