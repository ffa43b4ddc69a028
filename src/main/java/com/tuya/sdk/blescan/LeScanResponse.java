/*
 * Lifecycle callbacks of one scan request, plus one call per device found.
 */
package com.tuya.sdk.blescan;

public interface LeScanResponse {
    void onScanStart();

    void onScanCancel();

    void onScanStop();

    void onDeviceFounded(ScanLeBean scanLeBean);
}
