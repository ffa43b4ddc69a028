/*
 * Reports an rssi read as a success flag and the rssi value.
 */
package com.tuya.smart.android.ble.api;

public interface BleRssiListener {
    void onResult(boolean success, int rssi);
}
