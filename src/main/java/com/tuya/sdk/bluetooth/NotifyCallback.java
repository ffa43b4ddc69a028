package com.tuya.sdk.bluetooth;

/**
 * The outcome of enabling notifications on a characteristic; 0 is success.
 */
public interface NotifyCallback {
    /**
     * Any code other than 0 means notifications were not enabled.
     */
    void onNotify(int code);
}
