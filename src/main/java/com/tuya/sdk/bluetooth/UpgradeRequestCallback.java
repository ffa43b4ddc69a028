/*
 * Completion handler for one firmware chunk write: a failure reports upgrade error 304 on the
 * delegate, and a success schedules the next chunk after 30 ms.
 */
package com.tuya.sdk.bluetooth;

public class UpgradeRequestCallback implements CompletionCallback {
	public final P1SecurityDelegate delegate;

    public UpgradeRequestCallback(P1SecurityDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onError(Exception ignored) {
        delegate.onOtaError2(304, "send Error");
    }

    @Override
    public void onSuccess() {
        delegate.handler.postDelayed(new UpgradeRetryTask(this), 30L);
    }
}
