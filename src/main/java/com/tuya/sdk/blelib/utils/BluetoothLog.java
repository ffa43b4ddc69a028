package com.tuya.sdk.blelib.utils;

import android.util.Log;

/**
 * Log output of the BLE client; messages below the level are dropped.
 */
public class BluetoothLog {
    private static final String TAG = "blelib";
    /**
     * Compared against the android.util.Log priorities, so at the default INFO, d is dropped and e
     * is kept.
     */
    private static int logLevel = Log.INFO;

    /**
     * Log.DEBUG or lower lets d through; a level above Log.ERROR drops e as well.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void d(String msg) {
        if (logLevel <= Log.DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (logLevel <= Log.ERROR) {
            Log.e(TAG, msg);
        }
    }
}
