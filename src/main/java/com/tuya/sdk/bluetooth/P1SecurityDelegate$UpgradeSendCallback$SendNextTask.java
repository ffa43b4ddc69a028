/*
 * Runnable posted after a firmware packet is written. When run, it calls
 * P1SecurityDelegate.startUpgrade, which sends the next packet or the final send-over request.
 */
package com.tuya.sdk.bluetooth;

public class P1SecurityDelegate$UpgradeSendCallback$SendNextTask implements Runnable {
    public final P1SecurityDelegate$UpgradeSendCallback callback;

    public P1SecurityDelegate$UpgradeSendCallback$SendNextTask(P1SecurityDelegate$UpgradeSendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        P1SecurityDelegate.startUpgrade(this.callback.delegate);
    }
}
