/*
 * Callback pair signalling when an activator begins and when it ends.
 */
package com.tuya.sdk.bluetooth;

public interface ActivatorStateListener {

    void onStart();

    void onStop();

}
