/*
 * Holds the integer function codes that identify each command sent to or received from a device,
 * plus two protocol version values, and maps a code back to its constant's name for log output.
 * X1Request and X2Request call getString in their toString methods.
 */
package com.tuya.sdk.ble.core.sender;

public class Coder {

    /**
     * Codes for the sending side: device info, pairing, data points, status, unbinding, reset,
     * Wi-Fi info and data transfer. A request's code field holds one of these.
     */
    public static final int FUN_SENDER_DEVICE_INFO = 0x00;
    public static final int FUN_SENDER_PAIR = 0x01;
    public static final int FUN_SENDER_DPS = 0x02;
    public static final int FUN_SENDER_DEVICE_STATUS = 0x03;
    public static final int FUN_SENDER_UNBIND = 0x05;
    public static final int FUN_SENDER_DEVICE_RESET = 0x06;
    public static final int FUN_SENDER_WIFI_INFO = 0x21;
    public static final int FUN_RECEIVE_CONFIG_RESULT = 0x22;
    public static final int FUN_SENDER_DATA_TRANSFER = 0x23;
    public static final int FUN_SENDER_UPLOAD_TIME = 0x25;

    /**
     * Codes for the OTA sequence: start, file, offset, upgrade and over.
     */
    public static final int FUN_SENDER_OTA_START = 0x0C;
    public static final int FUN_SENDER_OTA_FILE = 0x0D;
    public static final int FUN_SENDER_OTA_OFFSET = 0x0E;
    public static final int FUN_SENDER_OTA_UPGRADE = 0x0F;
    public static final int FUN_SENDER_OTA_OVER = 0x10;

    public static final int FUN_SENDER_FORCE_UNBIND = 0x14;
    /**
     * Codes with the 0x8000 bit set are named as received from the device, for data points, status
     * and time requests.
     */
    public static final int FUN_RECEIVE_DP = 0X8001;
    public static final int FUN_RECEIVE_TIME_DP = 0x8003;
    public static final int FUN_RECEIVE_STATUS_DP = 0x8004;
    public static final int FUN_RECEIVE_STATUS_TIME_DP = 0x8005;
    public static final int FUN_RECEIVE_TIME1_REQ = 0x8011;
    public static final int FUN_RECEIVE_TIME2_REQ = 0x8012;

    public static final int VERSION2 = 0x02;
    public static final int VERSION1 = 0x00;

    /**
     * Returns the constant's name for a known code, so 0x0E gives "FUN_SENDER_OTA_OFFSET" and
     * 0x8004 gives "FUN_RECEIVE_STATUS_DP". In the shown code it is called only from toString
     * methods.
     */
    public static String getString(int code) {
            switch (code) {
                case 0x00:
                    return "FUN_SENDER_DEVICE_INFO";
                case 0x01:
                    return "FUN_SENDER_PAIR";
                case 0x02:
                    return "FUN_SENDER_DPS";
                case 0x03:
                    return "FUN_SENDER_DEVICE_STATUS";
                case 0x05:
                    return "FUN_SENDER_UNBIND";
                case 0x06:
                    return "FUN_SENDER_DEVICE_RESET";
                case 0x21:
                    return "FUN_SENDER_WIFI_INFO";
                case 0x22:
                    return "FUN_RECEIVE_CONFIG_RESULT";
                case 0x0C:
                    return "FUN_SENDER_OTA_START";
                case 0x0D:
                    return "FUN_SENDER_OTA_FILE";
                case 0x0E:
                    return "FUN_SENDER_OTA_OFFSET";
                case 0x0F:
                    return "FUN_SENDER_OTA_UPGRADE";
                case 0x10:
                    return "FUN_SENDER_OTA_OVER";
                case 0x14:
                    return "FUN_SENDER_FORCE_UNBIND";
                case 0X8001:
                    return "FUN_RECEIVE_DP";
                case 0x8003:
                    return "FUN_RECEIVE_TIME_DP";
                case 0x8004:
                    return "FUN_RECEIVE_STATUS_DP";
                case 0x8005:
                    return "FUN_RECEIVE_STATUS_TIME_DP";
                case 0x8011:
                    return "FUN_RECEIVE_TIME1_REQ";
                case 0x8012:
                    return "FUN_RECEIVE_TIME2_REQ";
           }
           // A code without a case, such as 0x99, returns "unknown code = 153", because the number
           // is appended in decimal.
           return "unknown code = " + code;
        }
    }
