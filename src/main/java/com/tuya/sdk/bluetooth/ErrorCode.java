/*
 * Defines integer result codes for configuration, connection, OTA and Wi-Fi steps, and translates
 * them three ways: to the constant's name, to that name with an added hint, and to a short string
 * device code. getErrorDescription builds on getErrorName, while toDeviceCode is separate and
 * covers a different set of codes. Adding a constant therefore means adding it to whichever
 * switches should know it. Codes missing from a switch fall to its default text rather than
 * failing.
 */
package com.tuya.sdk.bluetooth;

public class ErrorCode {

    /**
     * Value 1 sits apart from the numbered ranges; getErrorName gives DESTROY_CALLED, and
     * toDeviceCode maps it to "111", the same string as CONFIG_SERVER_REGISTER_ERROR.
     */
    public static final int DESTROY_CALLED = 1;
    /**
     * Codes 101 to 123 cover configuration and all of them have names, but toDeviceCode maps only
     * some of them, and no success code; e.g. 102 yields "unknown[102]".
     */
    public static final int CONFIG_DEVICE_INFO_GET_ERROR = 101;
    public static final int CONFIG_DEVICE_INFO_GET_SUCCESS = 102;
    public static final int CONFIG_SERVER_REGISTER_ERROR = 103;
    public static final int CONFIG_SERVER_REGISTER_SUCCESS = 104;
    public static final int CONFIG_SERVER_ACTIVE_ERROR = 105;
    public static final int CONFIG_SERVER_ACTIVE_SUCCESS = 106;
    public static final int CONFIG_DEVICE_PAIR_ERROR = 107;
    public static final int CONFIG_DEVICE_PAIR_SUCCESS = 108;
    public static final int CONFIG_ERROR_AUTH_KEY = 110;
    /**
     * CONFIG_TIME_OUT (111) and CONFIG_DEVICE_INFO_TIMEOUT (121) map to different device codes,
     * "106" and "120".
     */
    public static final int CONFIG_TIME_OUT = 111;
    public static final int CONFIG_UNBIND_SUCCESS = 112;
    public static final int CONFIG_CANCEL = 113;
    public static final int CONFIG_SERVER_ALREADY_BIND = 114;
    public static final int CONFIG_DEVICE_RESET_PWD_ERROR = 115;
    public static final int CONFIG_SERVER_DEVICE_DETAIL_ERROR = 116;
    public static final int CONFIG_READY_FOR_PAIR = 117;
    /**
     * Values jump from 117 to 120, so 118 and 119 fall to the default branches.
     */
    public static final int CONFIG_DEVICE_NOT_FOUND = 120;
    public static final int CONFIG_DEVICE_INFO_TIMEOUT = 121;
    public static final int CONFIG_DOUBLE_AUTH = 122;
    public static final int CONFIG_DOUBLE_AUTH_ERROR = 123;
    /**
     * Value 210 is not a case in any switch here, so getErrorName returns "unknown 210" and
     * toDeviceCode returns "unknown[210]".
     */
    public static final int CONNECT_RESERVED_210 = 210;
    /**
     * Codes 200 to 209 cover connection; CONNECT_ERROR_STAT and CONNECT_AUTO_DISCONNECT both map
     * to device code "101", so that string alone does not tell the two apart.
     */
    public static final int CONNECT_ERROR_STAT = 200;
    public static final int CONNECT_ERROR_DISCOVER_SERVICE = 201;
    public static final int CONNECT_DISCOVER_SERVICE = 202;
    public static final int CONNECT_ERROR_NOTIFY = 203;
    public static final int CONNECT_NOTIFY_ONE = 204;
    public static final int CONNECT_NOTIFY_TWO = 205;
    public static final int CONNECT_DIRECTLY_ERROR = 206;
    public static final int CONNECT_TAKE_DISCONNECT = 207;
    public static final int CONNECT_AUTO_DISCONNECT = 208;
    public static final int CONNECT_PAIR_NO_CONNECT_ERROR = 209;
    /**
     * Codes 300 to 307 cover BZS_DPS_UPDATE and OTA progress; only BZS_OTA_UPGRADE_FAIL and
     * BZS_OTA_TIMEOUT have device codes, "117" and "118".
     */
    public static final int BZS_DPS_UPDATE = 300;
    public static final int BZS_OTA_START = 301;
    public static final int BZS_OTA_FILE_READY = 302;
    public static final int BZS_OTA_FILE_FAIL = 303;
    public static final int BZS_OTA_UPGRADE_FAIL = 304;
    public static final int BZS_OTA_UPGRADE_SUCCESS = 305;
    /**
     * This code has a name but no device code, so toDeviceCode gives "unknown[306]".
     */
    public static final int BZS_OTA_UPGRADE_PERCENT = 306;
    public static final int BZS_OTA_TIMEOUT = 307;
    /**
     * Codes 400 to 407 cover Wi-Fi configuration; the values skip 404.
     */
    public static final int WIFI_PARAM_ERROR = 400;
    public static final int WIFI_CONFIG_INFO_SENDER_SUCCESS = 401;
    public static final int WIFI_CONFIG_INFO_SENDER_FAIL = 402;
    public static final int WIFI_CONFIG_CHECK_RESULT = 403;
    public static final int WIFI_CONFIG_CHECK_RESULT_SUCCESS = 405;
    public static final int WIFI_CONFIG_CHECK_TOKEN_EXPIRE = 406;
    public static final int WIFI_CONFIG_CONNECT_SUCCESS = 407;
    /**
     * REPORT_CODE_409 to 414 are handled only by toDeviceCode, which maps them in order to "1"
     * through "6"; getErrorName returns "unknown 409" and so on.
     */
    public static final int REPORT_CODE_409 = 409;
    public static final int REPORT_CODE_410 = 410;
    public static final int REPORT_CODE_411 = 411;
    public static final int REPORT_CODE_412 = 412;
    public static final int REPORT_CODE_413 = 413;
    public static final int REPORT_CODE_414 = 414;
    /**
     * This has the same value as CONNECT_RESERVED_210, so the two constants are interchangeable.
     */
    public static final int CONNECT_RESERVED_210_ALT = 210;
    /**
     * These are the string forms returned by toDeviceCode; callers receive these strings, not the
     * integer codes.
     */
    public static final String CODE_STR_1 = "1";
    public static final String CODE_STR_2 = "2";
    public static final String CODE_STR_3 = "3";
    public static final String CODE_STR_4 = "4";
    public static final String CODE_STR_5 = "5";
    public static final String CODE_STR_6 = "6";
    public static final String CODE_STR_100 = "100";
    public static final String CODE_STR_101 = "101";
    public static final String CODE_STR_102 = "102";
    public static final String CODE_STR_103 = "103";
    public static final String CODE_STR_104 = "104";
    public static final String CODE_STR_105 = "105";
    public static final String CODE_STR_106 = "106";
    public static final String CODE_STR_107 = "107";
    public static final String CODE_STR_108 = "108";
    public static final String CODE_STR_109 = "109";
    public static final String CODE_STR_110 = "110";
    public static final String CODE_STR_111 = "111";
    public static final String CODE_STR_112 = "112";
    public static final String CODE_STR_113 = "113";
    public static final String CODE_STR_114 = "114";
    public static final String CODE_STR_115 = "115";
    public static final String CODE_STR_116 = "116";
    public static final String CODE_STR_117 = "117";
    public static final String CODE_STR_118 = "118";
    public static final String CODE_STR_119 = "119";
    public static final String CODE_STR_120 = "120";

    /**
     * Returns the constant's own name for each code in the switch, or "unknown " plus the number
     * for anything else, e.g. "unknown 409"; it never returns null.
     */
    public static String getErrorName(int i) {
        switch (i) {
            case DESTROY_CALLED:
                return "DESTROY_CALLED";
            case CONFIG_DEVICE_INFO_GET_ERROR:
                return "CONFIG_DEVICE_INFO_GET_ERROR";
            case CONFIG_DEVICE_INFO_GET_SUCCESS:
                return "CONFIG_DEVICE_INFO_GET_SUCCESS";
            case CONFIG_SERVER_REGISTER_ERROR:
                return "CONFIG_SERVER_REGISTER_ERROR";
            case CONFIG_SERVER_REGISTER_SUCCESS:
                return "CONFIG_SERVER_REGISTER_SUCCESS";
            case CONFIG_SERVER_ACTIVE_ERROR:
                return "CONFIG_SERVER_ACTIVE_ERROR";
            case CONFIG_SERVER_ACTIVE_SUCCESS:
                return "CONFIG_SERVER_ACTIVE_SUCCESS";
            case CONFIG_DEVICE_PAIR_ERROR:
                return "CONFIG_DEVICE_PAIR_ERROR";
            case CONFIG_DEVICE_PAIR_SUCCESS:
                return "CONFIG_DEVICE_PAIR_SUCCESS";
            case CONFIG_ERROR_AUTH_KEY:
                return "CONFIG_ERROR_AUTH_KEY";
            case CONFIG_TIME_OUT:
                return "CONFIG_TIME_OUT";
            case CONFIG_UNBIND_SUCCESS:
                return "CONFIG_UNBIND_SUCCESS";
            case CONFIG_CANCEL:
                return "CONFIG_CANCEL";
            case CONFIG_SERVER_ALREADY_BIND:
                return "CONFIG_SERVER_ALREADY_BIND";
            case CONFIG_DEVICE_RESET_PWD_ERROR:
                return "CONFIG_DEVICE_RESET_PWD_ERROR";
            case CONFIG_SERVER_DEVICE_DETAIL_ERROR:
                return "CONFIG_SERVER_DEVICE_DETAIL_ERROR";
            case CONFIG_READY_FOR_PAIR:
                return "CONFIG_READY_FOR_PAIR";
            case CONFIG_DEVICE_NOT_FOUND:
                return "CONFIG_DEVICE_NOT_FOUND";
            case CONFIG_DEVICE_INFO_TIMEOUT:
                return "CONFIG_DEVICE_INFO_TIMEOUT";
            case CONFIG_DOUBLE_AUTH:
                return "CONFIG_DOUBLE_AUTH";
            case CONFIG_DOUBLE_AUTH_ERROR:
                return "CONFIG_DOUBLE_AUTH_ERROR";
            case CONNECT_ERROR_STAT:
                return "CONNECT_ERROR_STAT";
            case CONNECT_ERROR_DISCOVER_SERVICE:
                return "CONNECT_ERROR_DISCOVER_SERVICE";
            case CONNECT_DISCOVER_SERVICE:
                return "CONNECT_DISCOVER_SERVICE";
            case CONNECT_ERROR_NOTIFY:
                return "CONNECT_ERROR_NOTIFY";
            case CONNECT_NOTIFY_ONE:
                return "CONNECT_NOTIFY_ONE";
            case CONNECT_NOTIFY_TWO:
                return "CONNECT_NOTIFY_TWO";
            case CONNECT_DIRECTLY_ERROR:
                return "CONNECT_DIRECTLY_ERROR";
            case CONNECT_TAKE_DISCONNECT:
                return "CONNECT_TAKE_DISCONNECT";
            case CONNECT_AUTO_DISCONNECT:
                return "CONNECT_AUTO_DISCONNECT";
            case CONNECT_PAIR_NO_CONNECT_ERROR:
                return "CONNECT_PAIR_NO_CONNECT_ERROR";
            case BZS_DPS_UPDATE:
                return "BZS_DPS_UPDATE";
            case BZS_OTA_START:
                return "BZS_OTA_START";
            case BZS_OTA_FILE_READY:
                return "BZS_OTA_FILE_READY";
            case BZS_OTA_FILE_FAIL:
                return "BZS_OTA_FILE_FAIL";
            case BZS_OTA_UPGRADE_FAIL:
                return "BZS_OTA_UPGRADE_FAIL";
            case BZS_OTA_UPGRADE_SUCCESS:
                return "BZS_OTA_UPGRADE_SUCCESS";
            case BZS_OTA_UPGRADE_PERCENT:
                return "BZS_OTA_UPGRADE_PERCENT";
            case BZS_OTA_TIMEOUT:
                return "BZS_OTA_TIMEOUT";
            case WIFI_PARAM_ERROR:
                return "WIFI_PARAM_ERROR";
            case WIFI_CONFIG_INFO_SENDER_SUCCESS:
                return "WIFI_CONFIG_INFO_SENDER_SUCCESS";
            case WIFI_CONFIG_INFO_SENDER_FAIL:
                return "WIFI_CONFIG_INFO_SENDER_FAIL";
            case WIFI_CONFIG_CHECK_RESULT:
                return "WIFI_CONFIG_CHECK_RESULT";
            case WIFI_CONFIG_CHECK_RESULT_SUCCESS:
                return "WIFI_CONFIG_CHECK_RESULT_SUCCESS";
            case WIFI_CONFIG_CHECK_TOKEN_EXPIRE:
                return "WIFI_CONFIG_CHECK_TOKEN_EXPIRE";
            case WIFI_CONFIG_CONNECT_SUCCESS:
                return "WIFI_CONFIG_CONNECT_SUCCESS";
            // The default keeps the number in the text, so codes without a name can still be
            // identified.
            default:
                return "unknown " + i;
        }
    }

    /**
     * Adds a fixed hint only for CONFIG_DEVICE_NOT_FOUND and CONNECT_AUTO_DISCONNECT; e.g. 208
     * gives "CONNECT_AUTO_DISCONNECT auto disconnect". Every other code returns exactly what
     * getErrorName does.
     */
    public static String getErrorDescription(int i) {
        switch (i) {
            // The hint tells the caller to scan before configuring or to check the uuid.
            case CONFIG_DEVICE_NOT_FOUND:
                return getErrorName(i) + " you need request scan before config,or uuid is wrong";
            case CONNECT_AUTO_DISCONNECT:
                return getErrorName(i) + " auto disconnect";
            default:
                return getErrorName(i);
        }
    }

    /**
     * Maps failure and report codes to short string device codes, and several codes can share one
     * string; e.g. 1 and 103 both give "111", and 107 and 115 both give "105".
     */
    public static String toDeviceCode(int i) {
        switch (i) {
            case DESTROY_CALLED:
            case CONFIG_SERVER_REGISTER_ERROR:
                return CODE_STR_111;
            case CONFIG_DEVICE_INFO_GET_ERROR:
                return CODE_STR_104;
            case CONFIG_SERVER_ACTIVE_ERROR:
                return CODE_STR_112;
            case CONFIG_DEVICE_PAIR_ERROR:
            case CONFIG_DEVICE_RESET_PWD_ERROR:
                return CODE_STR_105;
            case CONFIG_ERROR_AUTH_KEY:
                return CODE_STR_109;
            case CONFIG_TIME_OUT:
                return CODE_STR_106;
            case CONFIG_CANCEL:
                return CODE_STR_100;
            case CONFIG_SERVER_ALREADY_BIND:
                return CODE_STR_113;
            case CONFIG_SERVER_DEVICE_DETAIL_ERROR:
                return CODE_STR_115;
            case CONFIG_DEVICE_NOT_FOUND:
                return CODE_STR_110;
            case CONFIG_DEVICE_INFO_TIMEOUT:
                return CODE_STR_120;
            case CONNECT_ERROR_STAT:
                return CODE_STR_101;
            case CONNECT_ERROR_DISCOVER_SERVICE:
                return CODE_STR_102;
            case CONNECT_ERROR_NOTIFY:
                return CODE_STR_103;
            case CONNECT_TAKE_DISCONNECT:
                return CODE_STR_114;
            // Gives the same result as CONNECT_ERROR_STAT; the two cases are listed apart but
            // return one string.
            case CONNECT_AUTO_DISCONNECT:
                return CODE_STR_101;
            case BZS_OTA_UPGRADE_FAIL:
                return CODE_STR_117;
            case BZS_OTA_TIMEOUT:
                return CODE_STR_118;
            case WIFI_PARAM_ERROR:
                return CODE_STR_119;
            case WIFI_CONFIG_INFO_SENDER_FAIL:
                return CODE_STR_107;
            case WIFI_CONFIG_CHECK_TOKEN_EXPIRE:
                return CODE_STR_108;
            case REPORT_CODE_409:
                return CODE_STR_1;
            case REPORT_CODE_410:
                return CODE_STR_2;
            case REPORT_CODE_411:
                return CODE_STR_3;
            case REPORT_CODE_412:
                return CODE_STR_4;
            case REPORT_CODE_413:
                return CODE_STR_5;
            case REPORT_CODE_414:
                return CODE_STR_6;
            // Unmapped codes, including every success code, return "unknown[" plus the number plus
            // "]", e.g. "unknown[102]". This format differs from getErrorName's "unknown 102".
            default:
                return "unknown[" + i + "]";
        }
    }
}
