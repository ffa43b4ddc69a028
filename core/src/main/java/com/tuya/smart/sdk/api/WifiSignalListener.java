/*
 * Receives a Wi-Fi signal reading as a string, or an error.
 */
package com.tuya.smart.sdk.api;

public interface WifiSignalListener {
    void onSignalValueFind(String signal);

    void onError(String errorCode, String errorMsg);
}
