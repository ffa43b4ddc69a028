/*
 * Receives a notification's raw bytes through a single callback, onNotify.
 */
package com.tuya.sdk.sigmesh.listener;

public interface SigMeshNotifyListener {

    void onNotify(byte[] data);

}
