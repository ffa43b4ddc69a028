/*
 * Completion callback for one firmware packet write. On success it posts a SendNextTask to the
 * delegate's handler, so packets go out one at a time. On error it reports an OTA error, which
 * ends the chain.
 */
package com.tuya.sdk.bluetooth;

public class P1SecurityDelegate$UpgradeSendCallback implements CompletionCallback {
    public final P1SecurityDelegate delegate;

    public P1SecurityDelegate$UpgradeSendCallback(P1SecurityDelegate p1SecurityDelegate) {
        this.delegate = p1SecurityDelegate;
    }

    @Override
    public void onError(Exception exc) {
        this.delegate.onOtaError2(205214, "send Error");
    }

    @Override
    public void onSuccess() {
        // send the next packet shortly after this one was written
        this.delegate.handler.postDelayed(new P1SecurityDelegate$UpgradeSendCallback$SendNextTask(this), 30L);
    }
}
