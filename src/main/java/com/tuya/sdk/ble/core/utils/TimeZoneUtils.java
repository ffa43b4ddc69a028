/*
 * Reports the default time zone's current UTC offset as hours multiplied by 100, truncated to an
 * int.
 */
package com.tuya.sdk.ble.core.utils;

import java.util.TimeZone;

/**
 * 时区工具
 */
public class TimeZoneUtils {

    public static int getTimeZoneIntValueBy100Times() {
        long time = System.currentTimeMillis();
        TimeZone timeZone = TimeZone.getDefault();
        if (timeZone == null) return 0;
        // getOffset includes daylight saving at this instant. For example, +05:30 is 19800000 ms,
        // which is 5.5 hours, giving 550.
        return (int) ((timeZone.getOffset(time) * 1.0 / (1000 * 60 * 60)) * 100);
    }
}
