package com.tuya.sdk.bluetooth;

/**
 * Told of a device link's state changes ("CONNECTED", "CONNECT_BREAK", ...), by the device's mac.
 */
public interface StatusListener {
    /**
     * The mac identifies which device's link changed.
     */
    void onStatusChanged(String mac, String status);
}
