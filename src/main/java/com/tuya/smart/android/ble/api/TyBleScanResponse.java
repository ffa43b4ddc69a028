/*
 * Receives a ScanDeviceBean for a device found by an LE scan.
 */
package com.tuya.smart.android.ble.api;

public interface TyBleScanResponse {
    void onResult(ScanDeviceBean bean);
}
