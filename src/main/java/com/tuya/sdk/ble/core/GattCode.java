/*
 * Defines the integer event and error codes for the BLE connect, pairing, OTA and Wi-Fi
 * configuration flows, grouped by hundreds, and turns them into text. getCodeWhat gives a code's
 * constant name, getCodeMsg adds a hint for two codes, and getCodeErrorCode maps failure codes
 * onto a separate set of string error codes. The string codes do not equal the integers they come
 * from: CONFIG_DEVICE_INFO_GET_ERROR (101) becomes "104", so callers must not compare the two
 * numberings.
 */
package com.tuya.sdk.ble.core;

public class GattCode {

    /**
     * Stands apart from the grouped ranges; getCodeWhat names it, but getCodeErrorCode has no case
     * for it, so it yields "unknown[1]".
     */
    public static final int DESTROY_CALLED = 1;

    /**
     * Pairing codes occupy 101–121; the ERROR/SUCCESS pairs sit on adjacent odd and even numbers,
     * and 109, 118 and 119 are not assigned.
     */
    public static final int CONFIG_DEVICE_INFO_GET_ERROR = 101;
    public static final int CONFIG_DEVICE_INFO_GET_SUCCESS = 102;

    public static final int CONFIG_SERVER_REGISTER_ERROR = 103;
    public static final int CONFIG_SERVER_REGISTER_SUCCESS = 104;

    public static final int CONFIG_SERVER_ACTIVE_ERROR = 105;
    public static final int CONFIG_SERVER_ACTIVE_SUCCESS = 106;

    public static final int CONFIG_DEVICE_PAIR_ERROR = 107;
    public static final int CONFIG_DEVICE_PAIR_SUCCESS = 108;

    /**
     * From here the pairing codes are single events rather than error/success pairs, and the
     * sequence jumps from 117 to 120.
     */
    public static final int CONFIG_ERROR_AUTH_KEY = 110;
    public static final int CONFIG_TIME_OUT = 111;
    public static final int CONFIG_UNBIND_SUCCESS = 112;
    public static final int CONFIG_CANCEL = 113;
    public static final int CONFIG_SERVER_ALREADY_BIND = 114;
    public static final int CONFIG_DEVICE_RESET_PWD_ERROR = 115;
    public static final int CONFIG_SERVER_DEVICE_DETAIL_ERROR = 116;
    public static final int CONFIG_READY_FOR_PAIR = 117;
    public static final int CONFIG_DEVICE_NOT_FOUND = 120;
    public static final int CONFIG_DEVICE_INFO_TIMEOUT = 121; // 获取设备信息超时

    /**
     * Connection codes run 200–209; getCodeErrorCode maps only 200, 201, 203, 207 and 208, so the
     * others, including 206 and 209, fall to its default.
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
     * OTA and data-point codes run 300–307; only the upgrade failure (304) and the timeout (307)
     * have string error codes.
     */
    public static final int BZS_DPS_UPDATE = 300;
    public static final int BZS_OTA_START = 301;
    public static final int BZS_OTA_FILE_READY = 302;
    public static final int BZS_OTA_FILE_FAIL = 303;
    public static final int BZS_OTA_UPGRADE_FAIL = 304;
    public static final int BZS_OTA_UPGRADE_SUCCESS = 305;
    public static final int BZS_OTA_UPGRADE_PERCENT = 306;
    public static final int BZS_OTA_TIMEOUT = 307;

    /**
     * Wi-Fi configuration codes run 400–414, with 404 and 408 unassigned.
     */
    public static final int WIFI_PARAM_ERROR = 400;
    public static final int WIFI_CONFIG_INFO_SENDER_SUCCESS = 401;
    public static final int WIFI_CONFIG_INFO_SENDER_FAIL = 402;
    public static final int WIFI_CONFIG_CHECK_RESULT = 403;
    public static final int WIFI_CONFIG_CHECK_RESULT_SUCCESS = 405;
    public static final int WIFI_CONFIG_CHECK_TOKEN_EXPIRE = 406;
    public static final int WIFI_CONFIG_CONNECT_SUCCESS = 407;
    /**
     * The six RETURN_ERROR codes map one-to-one onto "1"–"6" in getCodeErrorCode but have no case
     * in getCodeWhat, so getCodeWhat(409) returns "unknown 409".
     */
    public static final int WIFI_CONFIG_RETURN_ERROR1 = 409;
    public static final int WIFI_CONFIG_RETURN_ERROR2 = 410;
    public static final int WIFI_CONFIG_RETURN_ERROR3 = 411;
    public static final int WIFI_CONFIG_RETURN_ERROR4 = 412;
    public static final int WIFI_CONFIG_RETURN_ERROR5 = 413;
    public static final int WIFI_CONFIG_RETURN_ERROR6 = 414;

    // code begin
    private static final String CODE_WIFI_1 = "1";
    /**
     * These single-digit string codes, together with CODE_WIFI_1 above, are returned only for the
     * six Wi-Fi RETURN_ERROR codes.
     */
    private static final String CODE_WIFI_2 = "2";
    private static final String CODE_WIFI_3 = "3";
    private static final String CODE_WIFI_4 = "4";
    private static final String CODE_WIFI_5 = "5";
    private static final String CODE_WIFI_6 = "6";

    /**
     * The three-digit string codes form the second numbering; several integer codes share one
     * value, so the mapping cannot be reversed.
     */
    private static final String CODE_BLE_100 = "100";//配网取消
    private static final String CODE_BLE_101 = "101";//连接断开
    private static final String CODE_BLE_102 = "102";//服务未找到
    private static final String CODE_BLE_103 = "103";
    private static final String CODE_BLE_104 = "104";//获取设备信息失败
    private static final String CODE_BLE_105 = "105";
    private static final String CODE_BLE_106 = "106";
    private static final String CODE_BLE_107 = "107";
    private static final String CODE_BLE_108 = "108";//配网-蓝牙配网token过期
    private static final String CODE_BLE_109 = "109";//鉴权key错误
    private static final String CODE_BLE_110 = "110";//扫描异常，未扫描到设备
    private static final String CODE_BLE_111 = "111";
    private static final String CODE_BLE_112 = "112";
    private static final String CODE_BLE_113 = "113";//设备已经被绑定
    private static final String CODE_BLE_114 = "114";//连接断开
    private static final String CODE_BLE_115 = "115";
    private static final String CODE_BLE_116 = "116";
    private static final String CODE_BLE_117 = "117";
    private static final String CODE_BLE_118 = "118";//升级超时
    private static final String CODE_BLE_119 = "119";//Wifi参数错误
    private static final String CODE_BLE_120 = "120";
    // code end



    public static String getCodeWhat(int code) {
        // Returns the constant's own name for each code listed here; the six
        // WIFI_CONFIG_RETURN_ERROR codes are not listed.
        switch (code) {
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

            // Any other value, including negative or unassigned ones, becomes "unknown " followed
            // by the number, e.g. "unknown 404", so this never returns null.
            default:
                return "unknown " + code;
        }
    }

    /**
     * Builds on getCodeWhat and appends a hint for only two codes, so renaming an entry in
     * getCodeWhat also changes these messages.
     */
    public static String getCodeMsg(int code) {
        switch (code) {
            // The hint is appended after a single space to the name from getCodeWhat.
            case CONFIG_DEVICE_NOT_FOUND:
                return getCodeWhat(code) + " you need request scan before config,or uuid is wrong";

            case CONNECT_AUTO_DISCONNECT:
                return getCodeWhat(code) + " auto disconnect";

            // Every other code, unknown ones included, gets getCodeWhat's text unchanged, e.g.
            // "unknown 409".
            default:
                return getCodeWhat(code);
        }
    }

    /**
     * Maps failure codes onto the string error codes. Success and progress codes such as 102 or
     * 306 have no case and return "unknown[102]" or "unknown[306]", a format that differs from
     * getCodeWhat's "unknown 102".
     */
    public static String getCodeErrorCode(int code) {
        switch (code) {
            case CONFIG_CANCEL:
                return CODE_BLE_100;

            case CONFIG_DEVICE_INFO_GET_ERROR:
                return CODE_BLE_104;

            case CONFIG_SERVER_REGISTER_ERROR:
                return CODE_BLE_111;//配网-注册失败

            case CONFIG_SERVER_ACTIVE_ERROR:
                return CODE_BLE_112;//配网-激活失败

            // This case and the reset-password case both yield "105", so a receiver of "105"
            // cannot tell the two failures apart.
            case CONFIG_DEVICE_PAIR_ERROR:
                return CODE_BLE_105;//配网-添加设备失败

            case CONFIG_DEVICE_RESET_PWD_ERROR:
                return CODE_BLE_105;//配网-重置密码失败

            case CONFIG_ERROR_AUTH_KEY:
                return CODE_BLE_109;

            case CONFIG_TIME_OUT:
                return CODE_BLE_106;

            case CONFIG_SERVER_ALREADY_BIND:
                return CODE_BLE_113;

            case CONFIG_SERVER_DEVICE_DETAIL_ERROR:
                return CODE_BLE_115;

            case CONFIG_DEVICE_NOT_FOUND:
                return CODE_BLE_110;

            case CONFIG_DEVICE_INFO_TIMEOUT:
                return CODE_BLE_120;

            // A connection stat error and an automatic disconnect both yield "101", while
            // CONNECT_TAKE_DISCONNECT yields "114".
            case CONNECT_ERROR_STAT:
                return CODE_BLE_101;

            case CONNECT_ERROR_DISCOVER_SERVICE:
                return CODE_BLE_102;

            case CONNECT_ERROR_NOTIFY:
                return CODE_BLE_103;

            case CONNECT_TAKE_DISCONNECT:
                return CODE_BLE_114;

            // Second source of "101"; see the CONNECT_ERROR_STAT case.
            case CONNECT_AUTO_DISCONNECT:
                return CODE_BLE_101;

            case BZS_OTA_UPGRADE_FAIL:
                return CODE_BLE_117;

            case BZS_OTA_TIMEOUT:
                return CODE_BLE_118;

            case WIFI_PARAM_ERROR:
                return CODE_BLE_119;

            case WIFI_CONFIG_INFO_SENDER_FAIL:
                return CODE_BLE_107;

            case WIFI_CONFIG_CHECK_TOKEN_EXPIRE:
                return CODE_BLE_108;

            // Wi-Fi return errors 409–414 map in order to "1"–"6".
            case WIFI_CONFIG_RETURN_ERROR1:
                return CODE_WIFI_1;

            case WIFI_CONFIG_RETURN_ERROR2:
                return CODE_WIFI_2;

            case WIFI_CONFIG_RETURN_ERROR3:
                return CODE_WIFI_3;

            case WIFI_CONFIG_RETURN_ERROR4:
                return CODE_WIFI_4;

            case WIFI_CONFIG_RETURN_ERROR5:
                return CODE_WIFI_5;

            case WIFI_CONFIG_RETURN_ERROR6:
                return CODE_WIFI_6;

            // Unmapped codes become "unknown[" + code + "]", e.g. "unknown[1]" for DESTROY_CALLED,
            // so a non-null string is always returned.
            default:
                return "unknown[" + code + "]";

        }
    }
}
