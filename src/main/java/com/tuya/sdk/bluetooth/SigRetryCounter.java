/*
 * Per-device attempt bookkeeping with status flags and counters; retry and search are each allowed
 * while their count is below MAX_ATTEMPTS.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

public class SigRetryCounter {

    public boolean started = false;

    public boolean finished = false;

    public SigMeshSearchDeviceBean device;

    public int connectCount = 0;

    public int errorCount = 0;

    public int retryCount = 0;

    public int searchCount = 0;

    /**
     * With a limit of 1, canRetry and canSearch return true at first and false after a single
     * increment.
     */
    public static final int MAX_ATTEMPTS = 1;


    public boolean canRetry() {
        return retryCount < MAX_ATTEMPTS;
    }

    public void incrementRetry() {
        retryCount++;
    }

    public boolean canSearch() {
        return searchCount < MAX_ATTEMPTS;
    }

    public void incrementSearch() {
        searchCount++;
    }
}
