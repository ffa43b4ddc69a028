/*
 * Success carries no value; an error gives its code, then its message.
 */
package com.tuya.smart.sdk.api;

public interface IResultStatusCallback {
    void onSuccess();

    void onError(String errorCode, String errorMsg);
}
