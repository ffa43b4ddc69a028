package com.tuya.sdk.bluetooth;

/**
 * End of a command sent to a BLE device: sent and answered, or failed with the cause.
 */
public interface CompletionCallback {
    void onSuccess();

    /**
     * Carries the cause of the failure.
     */
    void onError(Exception e);
}
