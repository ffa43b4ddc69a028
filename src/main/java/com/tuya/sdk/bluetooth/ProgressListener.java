package com.tuya.sdk.bluetooth;

/**
 * Reports progress, state changes and final success or failure codes.
 */
public interface ProgressListener {
    void onFail(int code, String message);

    void onProgress(int progress);

    void onStateChanged(int state);

    void onSuccess(int code);
}
