/*
 * Generic outcome hook: a T value on success, code and message strings on error.
 */
package com.tuya.sdk.hardware;

public interface RequestCallback<T> {
    void onSuccess(T request);
    void onError(String errorCode, String errorMessage);
}
