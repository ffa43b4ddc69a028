/*
 * Runnable that runs step three of batch activation: it calls the activator's confirm step with
 * the two-byte target 0xFF 0xFF, using the activator held by the given callback.
 */
package com.tuya.sdk.bluetooth;

/** @noinspection ALL*/
public class DelayedConfirmRunnable implements Runnable {

    public final ProvisionDataCallback callback;

    public DelayedConfirmRunnable(ProvisionDataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        SigMeshBatchActivatorIm.runConfirmProvisionData(callback.activator, new byte[]{(byte) 0xFF, (byte) 0xFF});
    }
}
