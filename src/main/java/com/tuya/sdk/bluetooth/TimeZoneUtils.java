/*
 * Returns the default time zone's current UTC offset, daylight saving included, in hours times
 * 100.
 */
package com.tuya.sdk.bluetooth;

import java.util.TimeZone;

public class TimeZoneUtils {

    /**获取时区偏移  单位为小时乘以100 东八区返回800*/
    public static int getTimeZoneOffsetHours(){

        long now = System.currentTimeMillis();

        TimeZone defaultZone = TimeZone.getDefault();

        if(defaultZone == null){
            return 0;
        }

        int offset = defaultZone.getOffset(now);

        // An offset of +5:30 (19800000 ms) gives 550, not 530, and the cast truncates toward zero.
        offset = (int)(offset * 1d / (1000d * 60 * 60) * 100);

        return offset;

    }

}
