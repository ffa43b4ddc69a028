/*
 * Callback that receives only the result code of turning notifications off.
 */
package com.tuya.sdk.blelib.connect.response;

public interface BleUnnotifyResponse {
    void onResponse(int code);
}
