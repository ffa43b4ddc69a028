/*
 * Lets a client join or leave a shared scan through a ScanRequest.
 */
package com.tuya.sdk.blescan;

public interface ITuyaBleScanner {
    void addScanRequest(ScanRequest request);

    void removeScanRequest(ScanRequest request);
}
