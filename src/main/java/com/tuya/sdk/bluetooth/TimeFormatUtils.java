/*
 * Formats the current local time as hours, minutes, seconds and milliseconds, for example
 * "14:03:07:042".
 */
package com.tuya.sdk.bluetooth;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatUtils {

    /**获取当前时间*/
    public static String now(){
        return new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());
    }

}
