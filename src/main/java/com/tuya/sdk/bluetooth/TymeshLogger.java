package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.L;

public class TymeshLogger {

    /**
     * Every message is logged under this single tag, with the caller's tag placed at the start of
     * the message text.
     */
    public static String LOG_TAG_PREFIX = "tymesh_";

    /**
     * Informational messages that highlight the progress of the application at the highest level
     */
    public static void info(String tag, String message)
    {
        if (tag == null || message == null)
        {
            return;
        }

        L.i(LOG_TAG_PREFIX, tag + " " + message);
    }

    /**
     * Fine-grained informational events that are most useful to debug an application
     */
    public static void debug(String tag, String message)
    {
        // Unlike the other levels, debug logs even when the message is null, which then prints as
        // "null".
        if (tag != null)
        {
            L.d(LOG_TAG_PREFIX, tag + " " + message);
        }
    }

    /**
     * Designates error events that might still allow the application to continue running
     */
    public static void error(String tag, String message)
    {
        if (tag == null || message == null)
        {
            return;
        }

        L.e(LOG_TAG_PREFIX, tag + " " + message);
    }

    /**
     * Designates potentially harmful situations
     */
    public static void warn(String tag, String message)
    {
        if (tag == null || message == null)
        {
            return;
        }

        L.w(LOG_TAG_PREFIX, tag + " " + message);
    }

    /**
     * Designates informational messages with the finest granularity
     */
    public static void verbose(String tag, String message)
    {
        if (tag == null || message == null)
        {
            return;
        }

        L.v(LOG_TAG_PREFIX, tag + " " + message);
    }

    /**
     * Intentionally empty. It has no effect on logging.
     */
    public static void setDebugEnabled(boolean enabled) {
    }

}
