/*
 * Typed completion callback: onSuccess carries the result, and onError carries a code and a
 * message.
 */
package com.tuya.smart.sdk.api;

public interface ITuyaDataCallback<T> {
    void onSuccess(T result);

    void onError(String errorCode, String errorMessage);
}
