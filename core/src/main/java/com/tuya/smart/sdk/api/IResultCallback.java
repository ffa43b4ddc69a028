/*
 * Completion callback without payload: onSuccess, or onError with a code and a message.
 */
package com.tuya.smart.sdk.api;

public interface IResultCallback {
    void onError(String code, String error);

    void onSuccess();
}
