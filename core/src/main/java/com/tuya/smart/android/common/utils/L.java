package com.tuya.smart.android.common.utils;

import android.util.Log;

/**
 * The SDK's log, written to Android's log.
 */
public class L {
    private static final boolean sLogOn = true;

    public static boolean getLogStatus() {
        return sLogOn;
    }

    public static void v(String tag, String msg) {
        if (sLogOn) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (sLogOn) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (sLogOn) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (sLogOn) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (sLogOn) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (sLogOn) {
            Log.e(tag, String.valueOf(msg), t);
        }
    }

    public static void logInLocal(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
