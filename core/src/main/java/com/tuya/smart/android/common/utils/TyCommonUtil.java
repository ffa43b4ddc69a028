package com.tuya.smart.android.common.utils;

import java.util.Locale;
import java.util.TimeZone;

public class TyCommonUtil {
    /** The phone's time zone offset as "+08:00". */
    public static String getTimeZone() {
        return getTimezoneGCMById(getTimeZoneId());
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /** The offset of the given time zone now, as "+08:00". */
    public static String getTimezoneGCMById(String timezoneId) {
        TimeZone tz = timezoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timezoneId);
        int minutes = tz.getOffset(System.currentTimeMillis()) / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format(Locale.US, "%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }
}
