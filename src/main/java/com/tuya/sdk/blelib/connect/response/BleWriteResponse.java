/*
 * Callback that receives only the result code of a write.
 */
package com.tuya.sdk.blelib.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
