/*
 * Callback with one method that receives a single int code.
 */
package com.tuya.sdk.bluetooth;

public interface ValueCallback {
    void onCode(int codePair);
}
