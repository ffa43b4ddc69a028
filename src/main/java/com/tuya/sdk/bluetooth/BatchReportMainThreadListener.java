/*
 * Callback contract that takes one BatchReportEvent per onEventMainThread call.
 */
package com.tuya.sdk.bluetooth;

public interface BatchReportMainThreadListener {
    void onEventMainThread(BatchReportEvent event);
}
