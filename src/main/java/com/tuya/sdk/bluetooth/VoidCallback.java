/*
 * A callback with two outcomes: success with no value, or an int code and a message.
 */
package com.tuya.sdk.bluetooth;

public interface VoidCallback {
    void onSuccess();

    void onError(int errorCode, String errorMsg);

}
