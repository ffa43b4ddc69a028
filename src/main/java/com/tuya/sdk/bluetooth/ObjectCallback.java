/*
 * A callback with two outcomes: an untyped result, or an int code and a message.
 */
package com.tuya.sdk.bluetooth;

public interface ObjectCallback {
    void onSuccess(Object o);

    void onError(int errorCode, String errorMsg);

}
