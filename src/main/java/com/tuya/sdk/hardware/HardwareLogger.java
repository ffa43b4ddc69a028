/*
 * Receives log calls made of a module, message, level and status; the LOG_TYPE constants name the
 * int values 0 to 12.
 */
package com.tuya.sdk.hardware;

public interface HardwareLogger {

    int LOG_TYPE_1 = 1;

    int LOG_TYPE_2 = 2;

    int LOG_TYPE_3 = 3;

    int LOG_TYPE_4 = 4;

    int LOG_TYPE_5 = 5;

    int LOG_TYPE_6 = 6;

    int LOG_TYPE_7 = 7;

    int LOG_TYPE_8 = 8;

    int LOG_TYPE_12 = 12;

    int LOG_TYPE_9 = 9;

    int LOG_TYPE_10 = 10;

    int LOG_TYPE_11 = 11;

    int LOG_TYPE_0 = 0;

    void hardwareLog(int module, String msg, int level, int status);
}
