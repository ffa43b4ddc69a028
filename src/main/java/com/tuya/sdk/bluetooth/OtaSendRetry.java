/*
 * Runnable posted by OtaSendCallback that, when run, hands the callback's delegate to
 * P1NormalDelegate.resumeOtaSend so sending continues.
 */
package com.tuya.sdk.bluetooth;

public class OtaSendRetry implements Runnable {

    public final OtaSendCallback callback;

    public OtaSendRetry(OtaSendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        P1NormalDelegate.resumeOtaSend(callback.delegate);
    }
}
