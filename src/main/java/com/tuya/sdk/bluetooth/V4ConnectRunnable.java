/*
 * When run, casts the owning callback's controller to AbstractBleController and calls destroy on
 * it.
 */
package com.tuya.sdk.bluetooth;

public class V4ConnectRunnable implements Runnable {

    public final V4ConnectCallback owner;

    public V4ConnectRunnable(V4ConnectCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ((AbstractBleController) owner.controller).destroy();
    }
}
