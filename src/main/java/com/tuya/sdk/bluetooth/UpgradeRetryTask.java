/*
 * Task posted by UpgradeRequestCallback that continues the delegate's upgrade loop by sending the
 * next chunk through P1SecurityDelegate.runUpgrade.
 */
package com.tuya.sdk.bluetooth;

public class UpgradeRetryTask implements Runnable {

    public final UpgradeRequestCallback callback;

    public UpgradeRetryTask(UpgradeRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        P1SecurityDelegate.runUpgrade(callback.delegate);
    }
}
