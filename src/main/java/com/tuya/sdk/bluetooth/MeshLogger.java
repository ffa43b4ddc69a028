/*
 * Forwards messages to the L logger at five levels. Every call uses the fixed prefix as the tag
 * and puts the caller's tag at the front of the message text. Calls with a null tag are dropped,
 * and so are calls with a null message at every level except debug.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.L;

public class MeshLogger {

    /**
     * The field is public and mutable, so changing it changes the tag for all later log calls.
     */
    public static String TAG_PREFIX = "tymesh_";

    public static void setEnabled(boolean enabled) {
    }

    public static void logDebug(String tag, String msg) {
        // Only a null tag is dropped here. A null message is still logged and is concatenated as
        // the text "null".
        if (tag == null) {
            return;
        }
        L.d(TAG_PREFIX,tag + " " + msg);

    }

    public static void logError(String tag, String msg) {
        if (tag == null || msg == null) {
            return;
        }
        L.e(TAG_PREFIX,tag + " " + msg);

    }

    public static void logInfo(String tag, String msg) {
        if (tag == null || msg == null) {
            return;
        }
        L.i(TAG_PREFIX,tag + " " + msg);

    }

    public static void logVerbose(String tag, String msg) {
        if (tag == null || msg == null) {
            return;
        }
        L.v(TAG_PREFIX,tag + " " + msg);

    }

    public static void logWarn(String tag, String msg) {
        if (tag == null || msg == null) {
            return;
        }
        L.w(TAG_PREFIX,tag + " " + msg);

    }
}
