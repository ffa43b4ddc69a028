package com.tuya.sdk.blelib.connect.listener;

/**
 * status is BluetoothClient.STATUS_CONNECTED (16) or STATUS_DISCONNECTED (32).
 */
public interface BleConnectStatusListener {
    void onConnectStatusChanged(String mac, int status);
}
