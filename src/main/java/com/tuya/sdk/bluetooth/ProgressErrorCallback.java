/*
 * Reports progress as an integer percentage, or failure with a code and message.
 */
package com.tuya.sdk.bluetooth;

public interface ProgressErrorCallback {
    void onProgress(int percent);

    void onError(String code, String error);
}
