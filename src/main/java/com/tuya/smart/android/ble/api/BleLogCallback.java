/*
 * Receives each BLE business log line as a tag and message.
 */
package com.tuya.smart.android.ble.api;

public interface BleLogCallback {
    void onLogPrint(String tag, String msg);
}
