/*
 * Callback that delivers either a typed result or an integer error code with a message.
 */
package com.tuya.sdk.bluetooth;

public interface ResultCallback<T> {
    void onSuccess(T t);

    void onError(int code, String msg);
}
