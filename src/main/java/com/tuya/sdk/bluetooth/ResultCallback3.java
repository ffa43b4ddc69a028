/*
 * Result callback that delivers a string on success, or an error code and message.
 */
package com.tuya.sdk.bluetooth;

public interface ResultCallback3 {
    void onError(String errorCode, String errorMsg);

    void onSuccess(String data);
}
