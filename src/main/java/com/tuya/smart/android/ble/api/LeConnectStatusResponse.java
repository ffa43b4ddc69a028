/*
 * Reports an address's connection status change as an int status code.
 */
package com.tuya.smart.android.ble.api;

public interface LeConnectStatusResponse {
    void onConnectStatusChanged(String address, int status);
}
