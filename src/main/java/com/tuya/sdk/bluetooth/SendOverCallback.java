/*
 * Completion callback for one firmware chunk: success posts ContinueSendRunnable on the delegate's
 * handler after 20 ms to send the next chunk, failure reports error 304.
 */
package com.tuya.sdk.bluetooth;

public class SendOverCallback implements CompletionCallback {
    public final P1NormalDelegate parent;

    public SendOverCallback(P1NormalDelegate p1NormalDelegate) {
        this.parent = p1NormalDelegate;
    }

    @Override
    public void onSuccess() {
        parent.handler.postDelayed(new ContinueSendRunnable(this), 20L);
    }

    @Override
    public void onError(Exception e) {
        parent.onOtaError2(304, "send Error");
    }
}
