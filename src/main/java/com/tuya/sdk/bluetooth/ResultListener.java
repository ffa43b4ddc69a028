package com.tuya.sdk.bluetooth;

/**
 * Callback that receives a MeshResultHolder event through its single method.
 */
public interface ResultListener {
    void onResult(MeshResultHolder deviceEvent);
}
