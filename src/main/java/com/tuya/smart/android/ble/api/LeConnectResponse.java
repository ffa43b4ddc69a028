/*
 * Reports a connection attempt to an address as one success flag.
 */
package com.tuya.smart.android.ble.api;

public interface LeConnectResponse {
    void onConnnectResult(String address, boolean success);
}
