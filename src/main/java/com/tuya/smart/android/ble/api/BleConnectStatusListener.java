/*
 * Reports a device's connection status change as device id and status string.
 */
package com.tuya.smart.android.ble.api;

public interface BleConnectStatusListener {
    void onConnectStatusChanged(String devId, String status);
}
