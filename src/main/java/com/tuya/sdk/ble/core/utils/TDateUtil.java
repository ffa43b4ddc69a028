/*
 * Returns the current local time as 24-hour hours, minutes, seconds and milliseconds, e.g.
 * "14:05:09:007".
 */
package com.tuya.sdk.ble.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TDateUtil {
    public static String nowTime(){
        // A new formatter per call avoids sharing a SimpleDateFormat between threads, since the
        // class is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS");
        String formatStr = formatter.format(new Date());
        return formatStr;
    }

}
