/*
 * Callback interface through which a DpResponse is handed to its receiver.
 */
package com.tuya.sdk.bluetooth;

public interface DpResultListener {
    void onDpResult(DpResponse dpResponse);
}
