/*
 * Reports the start, success or failure of a command identified by key, and its progress.
 */
package com.tuya.sdk.bluetooth;

public interface StatusCallback {

    void onStart(int commandKey);

    void onSuccess(int commandKey);

    void onFailure(int commandKey, String reason);

    void onProgress(int progress);
}
