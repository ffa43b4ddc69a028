/*
 * Completion callback for one OTA send. On success it posts an OtaSendRetry to the delegate's
 * handler after 20 ms; on error it reports OTA error 205214.
 */
package com.tuya.sdk.bluetooth;

public class OtaSendCallback implements CompletionCallback {
    public final P1NormalDelegate delegate;

    public OtaSendCallback(P1NormalDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess() {
        delegate.handler.postDelayed(new OtaSendRetry(this), 20);
    }

    @Override
    public void onError(Exception e) {
        delegate.onOtaError(205214, "send Error");
    }

}
