/*
 * Re-issues sendAddRequest with the listener's devId, localId and original callback; a localId
 * that is still missing starts another round.
 */
package com.tuya.sdk.bluetooth;

public class RetryRunnable implements Runnable {
    public final RetryCallback retryCallback;

    public RetryRunnable(RetryCallback retryCallback) {
        this.retryCallback = retryCallback;
    }

    @Override
    public void run() {
        LocalIdResultListener li = retryCallback.listener;
        li.beaconManager.sendAddRequest(li.devId, li.localId, li.callback);
    }
}
