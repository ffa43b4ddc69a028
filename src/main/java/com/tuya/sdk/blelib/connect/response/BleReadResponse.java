/*
 * Callback that receives a result code and the bytes read.
 */
package com.tuya.sdk.blelib.connect.response;

public interface BleReadResponse {
    void onResponse(int code, byte[] data);
}
