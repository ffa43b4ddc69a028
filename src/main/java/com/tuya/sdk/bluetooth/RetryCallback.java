/*
 * Continues the retry after LocalIdResultListener's delete. A delete error goes to the original
 * callback, and success schedules RetryRunnable on the manager's main-looper handler 20 ms later.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.sdk.api.IResultCallback;

public class RetryCallback implements IResultCallback {
    public final LocalIdResultListener listener;

    public RetryCallback(LocalIdResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(String code, String error) {
        if (listener.callback != null) {
            listener.callback.onError(code, error);
        }
    }

    @Override
    public void onSuccess() {
        listener.beaconManager.mHandler.postDelayed(new RetryRunnable(this), 20L);
    }
}
