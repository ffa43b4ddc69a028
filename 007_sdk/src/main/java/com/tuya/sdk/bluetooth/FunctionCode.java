/*
 * Defines the integer function codes carried in BLE frames exchanged with a device, plus
 * describeFunction, which turns a code into a readable label for logs. The SENDER_ codes run from
 * 0 up to 0x41 and cover device info, pairing, unbinding and reset, Wi-Fi configuration, OTA
 * transfer and big-data transfer. The RECEIVE_ data-point and time codes sit at 0x8001 and above,
 * while RECEIVE_CONFIG_RESULT is 0x22. Any two constants used as cases in describeFunction must
 * differ, since a Java switch rejects duplicate case labels, so the two aliases that reuse
 * existing values are left out of it.
 */
package com.tuya.sdk.bluetooth;

public class FunctionCode {
    public static final int SENDER_DEVICE_INFO = 0;
    public static final int SENDER_PAIR = 1;
    public static final int SENDER_DPS = 2;
    public static final int SENDER_DEVICE_STATUS = 3;
    public static final int SENDER_UNBIND = 5;
    public static final int SENDER_DEVICE_RESET = 6;

    /**
     * Wi-Fi configuration group in hex: 0x21 and 0x23 are sent, while 0x22 is the device's
     * configuration result.
     */
    public static final int SENDER_WIFI_INFO = 0x21;
    public static final int RECEIVE_CONFIG_RESULT = 0x22;
    public static final int SENDER_DATA_TRANSFER = 0x23;

    public static final int SENDER_CODE_37 = 0x25;
    public static final int SENDER_CODE_39 = 0x27;

    //OTA
    public static final int SENDER_OTA_START = 0x0C;
    /**
     * The OTA codes run one after another, 0x0D through 0x10 following the start code 0x0C, which
     * is decimal 13 to 16.
     */
    public static final int SENDER_OTA_FILE = 0x0D;
    public static final int SENDER_OTA_OFFSET = 0x0E;
    public static final int SENDER_OTA_UPGRADE = 0x0F;
    public static final int SENDER_OTA_OVER = 0x10;

    /**
     * Written in decimal: 20 equals 0x14, so it sits just above SENDER_OTA_OVER (0x10) in the code
     * space.
     */
    public static final int SENDER_FORCE_UNBIND = 20;

    public static final int SENDER_CODE_21 = 21;
    public static final int SENDER_CODE_22 = 22;
    public static final int SENDER_CODE_23 = 23;
    public static final int SENDER_WIFI_DEV_INFO = 0x1a;
    public static final int SENDER_DEVICE_ACTIVATE_INFO = 0x1b;
    public static final int SENDER_WIFI_INFO_2 = 0x1c;

    public static final int SENDER_ZIG_BEE_ACTIVATE_INFO = 0x40;
    public static final int SENDER_ZIG_BEE_OLD_ACTIVATE = 0x41;

    /**
     * Big-data codes 7 to 10 lie between SENDER_DEVICE_RESET (6) and the OTA codes that start at
     * 0x0C (12).
     */
    public static final int SENDER_BIG_DATA_SUMMARY = 7;
    public static final int SENDER_BIG_DATA_BULK_SUMMARY = 8;
    public static final int SENDER_BIG_DATA_BULK_DATA = 9;
    public static final int SENDER_BIG_DATA_CLEAR = 10;

    public static final int SENDER_CODE_30 = 0x1e;

    /**
     * Every incoming data-point and time code below has bit 0x8000 set, e.g. RECEIVE_DP = 0x8001 =
     * 32769.
     */
    public static final int RECEIVE_DP = 0x8001;
    public static final int RECEIVE_TIME_DP = 0x8003;
    public static final int RECEIVE_STATUS_DP = 0x8004;
    public static final int RECEIVE_STATUS_TIME_DP = 0x8005;
    public static final int RECEIVE_CODE_32774 = 0x8006;
    public static final int RECEIVE_CODE_32775 = 0x8007;
    public static final int RECEIVE_TIME1_REQ = 0X8011;
    public static final int RECEIVE_TIME2_REQ = 0X8012;


    /**
     * The aliases share the values of SENDER_DPS (2) and SENDER_DEVICE_INFO (0), so
     * describeFunction labels them FUN_SENDER_DPS and FUN_SENDER_DEVICE_INFO.
     */
    public static final int SENDER_DPS_ALIAS = 2;
    public static final int SENDER_DEVICE_INFO_ALIAS = 0;


    /**
     * Maps a code to its constant name prefixed with FUN_. SENDER_CODE_21, 22, 23, 30, 37 and 39
     * and RECEIVE_CODE_32774 and 32775 have no case here.
     */
    public static String describeFunction(int function) {
        switch (function) {
            case SENDER_DEVICE_INFO:
                return "FUN_SENDER_DEVICE_INFO";
            case SENDER_PAIR:
                return "FUN_SENDER_PAIR";
            case SENDER_DPS:
                return "FUN_SENDER_DPS";
            case SENDER_DEVICE_STATUS:
                return "FUN_SENDER_DEVICE_STATUS";
            case SENDER_UNBIND:
                return "FUN_SENDER_UNBIND";
            case SENDER_DEVICE_RESET:
                return "FUN_SENDER_DEVICE_RESET";
            case SENDER_WIFI_INFO:
                return "FUN_SENDER_WIFI_INFO";
            case RECEIVE_CONFIG_RESULT:
                return "FUN_RECEIVE_CONFIG_RESULT";
            case SENDER_WIFI_DEV_INFO:
                return "FUN_SENDER_WIFI_DEV_INFO";
            case SENDER_DATA_TRANSFER:
                return "FUN_SENDER_DATA_TRANSFER";
            case SENDER_DEVICE_ACTIVATE_INFO:
                return "FUN_SENDER_DEVICE_ACTIVATE_INFO";
            case SENDER_WIFI_INFO_2:
                return "FUN_SENDER_WIFI_INFO_2";
            case SENDER_ZIG_BEE_ACTIVATE_INFO:
                return "FUN_SENDER_ZIG_BEE_ACTIVATE_INFO";
            case SENDER_ZIG_BEE_OLD_ACTIVATE:
                return "FUN_SENDER_ZIG_BEE_OLD_ACTIVATE";
            case RECEIVE_DP:
                return "FUN_RECEIVE_DP";
            case RECEIVE_TIME_DP:
                return "FUN_RECEIVE_TIME_DP";
            case RECEIVE_STATUS_DP:
                return "FUN_RECEIVE_STATUS_DP";
            case RECEIVE_STATUS_TIME_DP:
                return "FUN_RECEIVE_STATUS_TIME_DP";
            case RECEIVE_TIME1_REQ:
                return "FUN_RECEIVE_TIME1_REQ";
            case RECEIVE_TIME2_REQ:
                return "FUN_RECEIVE_TIME2_REQ";
            case SENDER_OTA_START:
                return "FUN_SENDER_OTA_START";
            case SENDER_OTA_FILE:
                return "FUN_SENDER_OTA_FILE";
            case SENDER_OTA_OFFSET:
                return "FUN_SENDER_OTA_OFFSET";
            case SENDER_OTA_UPGRADE:
                return "FUN_SENDER_OTA_UPGRADE";
            case SENDER_OTA_OVER:
                return "FUN_SENDER_OTA_OVER";
            case SENDER_BIG_DATA_SUMMARY:
                return "FUN_SENDER_BIG_DATA_SUMMARY";
            case SENDER_BIG_DATA_BULK_SUMMARY:
                return "FUN_SENDER_BIG_DATA_BULK_SUMMARY";
            case SENDER_BIG_DATA_BULK_DATA:
                return "FUN_SENDER_BIG_DATA_BULK_DATA";
            case SENDER_FORCE_UNBIND:
                return "FUN_SENDER_FORCE_UNBIND";
            case SENDER_BIG_DATA_CLEAR:
                return "FUN_SENDER_BIG_DATA_CLEAR";
            default:
                // Codes without a case land here and are printed in decimal, e.g.
                // describeFunction(0x25) returns "unknown code = 37".
                return "unknown code = " + function;
        }
    }
}
