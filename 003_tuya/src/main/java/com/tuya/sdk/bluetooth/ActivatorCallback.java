/*
 * Declares the callback that receives either a success id and name or an error code and message.
 */
package com.tuya.sdk.bluetooth;

public interface ActivatorCallback {
    void onSuccess(String successId, String name);
    void onError(String errCode, String errMsg);
}
