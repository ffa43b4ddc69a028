/*
 * Wraps Android logging behind one static switch that starts off, so nothing is written until
 * setLogSwitcher(true) is called. Each level method drops calls with a null tag or message;
 * otherwise it logs under a fixed class-wide tag, with the caller's tag put before the text.
 */
package com.tuya.sdk.tuyamesh.utils;

import android.util.Log;

public class MeshLog {
    private static String TUYA_TAG = "Tuya";
    private static boolean isLogOn = false;

    public static void setLogSwitcher(boolean open) {
        isLogOn = open;
    }

    public static void d(String tag, String msg) {
        if (null != tag && null != msg) {
            if (isLogOn) {
                // The caller's tag becomes a prefix of the message, so tag "scan" and msg "start"
                // log "scan start".
                Log.d(TUYA_TAG, tag + " " + msg);
            }
        }
    }

    public static void e(String tag, String msg) {
        if (null != tag && null != msg) {
            if (isLogOn) {
                Log.e(TUYA_TAG, tag + " " + msg);
            }
        }
    }

    public static void i(String tag, String msg) {
        if (null != tag && null != msg) {
            if (isLogOn) {
                Log.i(TUYA_TAG, tag + " " + msg);
            }
        }
    }

    public static void v(String tag, String msg) {
        if (null != tag && null != msg) {
            if (isLogOn) {
                Log.v(TUYA_TAG, tag + " " + msg);
            }
        }
    }

    public static void w(String tag, String msg) {
        if (null != tag && null != msg) {
            if (isLogOn) {
                Log.w(TUYA_TAG, tag + " " + msg);
            }
        }
    }
}
