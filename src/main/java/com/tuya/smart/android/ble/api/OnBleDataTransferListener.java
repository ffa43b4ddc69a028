/*
 * Delivers the raw bytes received on a device's transfer channel.
 */
package com.tuya.smart.android.ble.api;

public interface OnBleDataTransferListener {
    void onReceive(byte[] data);
}
