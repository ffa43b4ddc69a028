/*
 * Single-method callback that receives a DpResponseResult.
 */
package com.tuya.sdk.bluetooth;

public interface DpResponseCallback {
    void onResult(DpResponseResult dpResponseResult);
}
