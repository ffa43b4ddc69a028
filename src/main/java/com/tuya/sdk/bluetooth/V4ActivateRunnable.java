/*
 * Runnable that casts its owning callback's controller to AbstractBleController and destroys it
 * when run.
 */
package com.tuya.sdk.bluetooth;

public class V4ActivateRunnable implements Runnable {

    public final V4ActivateCallback owner;

    public V4ActivateRunnable(V4ActivateCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ((AbstractBleController) owner.controller).destroy();
    }
}
