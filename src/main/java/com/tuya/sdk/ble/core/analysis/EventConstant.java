/*
 * Holds the constants for the BLE analytics code: event ids, type and step strings, and integer
 * record types. The nested classes group the wi-fi provisioning, connection and OTA values.
 * BleAnalysisLogUtil uses EVENT_ID_BLE_BUSINESS and the integer TYPE_ codes, and BleOtaStatHelper
 * reports under BleOTA.EVENT_ID_BLE_OTA. Each value here is a compile-time constant, so changing
 * one changes what is sent, not how it is sent.
 */
package com.tuya.sdk.ble.core.analysis;

public class EventConstant {
    /*********
     *  EVENT_ID
     ***********/
    public static final String EVENT_ID_BLE_BUSINESS = "c0430632c2629824f8f6f5ed7db11287"; // 蓝牙设备 上下线 日志收集
    /**
     * Event id for provisioning logs. The two type strings below separate normal and security
     * provisioning.
     */
    public static final String EVENT_ID_BLE_CONFIG = "a5edb7fb59a6b10ff6959150ddf73388"; // 蓝牙配网日志收集
    public static final String EVENT_BLE_CONFIG_TYPE_NORMAL = "ble_config_ble";
    public static final String EVENT_BLE_CONFIG_TYPE_SECURITY = "ble_config_ble_security";

    /************
     *  蓝牙配网日志上传
     ****************/
    public static class BleWifi {

        /**
         * Type strings for the two generations of BLE wi-fi provisioning. The TY_LOG_STEP_ values
         * that follow name individual steps and their failures.
         */
        public final static String TY_LOG_TYPE_BLEWIFI = "wifi_config_ble_wifi";
        public final static String TY_LOG_TYPE_BLEWIFI_20 = "wifi_config_ble_wifi_2";
        public final static String TY_LOG_STEP_TOKEN = "token";
        public final static String TY_LOG_STEP_TOKEN_FAILURE = "token_failure";
        public final static String TY_LOG_STEP_LIST_OFFLINE = "online";
        public final static String TY_LOG_STEP_UPDATE_DEVICE = "update_device";
        public final static String TY_LOG_STEP_UPDATE_DEV_FAI = "update_device_failure";
        public final static String TY_LOG_STEP_ERROR = "error";
        /**
         * Event ids for the start, success and failure of wi-fi provisioning. They are opaque
         * strings and must match what the log backend expects.
         */
        public final static String TY_LOG_EVENT_WIFI_CONFIG_START = "bc78b0af622a504d8d1d7dc12bf84f0c";
        public final static String TY_LOG_EVENT_WIFI_CONFIG_SUCCESS = "3c99d3ab3debaf41d896296b490d2a85";
        public final static String TY_LOG_EVENT_WIFI_CONFIG_FAILURE = "f22f53893cedc95aa34844b792f341ba";
        public static final String EVENT_ID_BLE_WIFI_CONFIG = "9bdc5e88ec8589fbe7fd49847ef5bc61";
    }
    /************
     *   BLE 连接日志收集
     ****************/
    public static class BleConnect {

        /**
         * Connection type strings, split by normal or security and by direct or non-direct
         * connection.
         */
        public static final String EVENT_ID_BLE_CONNECT = "c29bb3a9fe300fcc9dee70068309a5c5";
        public static final String TY_CONNECT_TYPE_NORMAL = "ble_connect_ble";
        public static final String TY_CONNECT_TYPE_SECURITY = "ble_connect_ble_security";
        public static final String TY_CONNECT_TYPE_SECURITY_DIRECT = "ble_direct_connect_ble_security";
        public static final String TY_CONNECT_TYPE_NORMAL_DIRECT = "ble_direct_connect_ble";
    }

    /********
     *  OTA 固件更新日志收集
     ***********/
    public static class BleOTA {
        /**
         * The event id under which BleOtaStatHelper reports every OTA success or failure.
         */
        public static final String EVENT_ID_BLE_OTA = "09ab59808da00453664333dcf339af58";
        /**
         * OTA type strings. otaStatStart stores whatever type string it receives under "type".
         */
        public static final String TY_BLE_OTA_TYPE_V1 = "ble_ota_v1";
        public static final String TY_BLE_OTA_TYPE_V1_PRO = "ble_ota_v1_pro";
        public static final String TY_BLE_OTA_TYPE_V1_PLUS = "ble_ota_v1_plus";
        public static final String TY_BLE_OTA_TYPE_V2 = "ble_ota_v2";
        public static final String TY_BLE_OTA_TYPE_V2_MCU = "ble_ota_mcu_v2";
        //BLE_OTA_FILE_LOAD_FAIL，包含但不限于文件下载失败、文件读取失败、文件解析失败、文件校验失败
        public static final String TY_LOG_MSG_FILE_LOAD_FAIL = "BLE_OTA_FILE_LOAD_FAIL";
        //数据发送失败
        public static final String TY_LOG_MSG_SEND_FAIL = "BLE_OTA_SEND_FAIL";
        //结果上报APP失败
        public static final String TY_LOG_MSG_RESULT_FAIL = "BLE_OTA_RESULT_FAIL";
        //设备确认失败
        public static final String TY_LOG_MSG_ACK_FAIL = "BLE_OTA_ACK_FAIL";
        //设备升级结果确认失败
        public static final String TY_LOG_MSG_STATE_FAIL = "BLE_OTA_DEVICE_STATE_FAIL";
        //设备文件校验失败
        public static final String TY_LOG_MSG_FILE_CHECK_FAIL = "BLE_OTA_DEVICE_FILE_CHECK_FAIL";
        //drop offset index 失败
        public static final String TY_LOG_MSG_INDEX_FAIL = "BLE_OTA_OFFSET_INDEX_FAIL";
        //总时间超时（设备不回数据）
        public static final String TY_LOG_MSG_TIME_OUT = "BLE_OTA_TIME_OUT";
        //未知异常
        public static final String TY_LOG_MSG_UNKNOWN = "BLE_OTA_UNKNOWN";
    }

    /**
     * Integer record types set on MeshLogUploadDataBean by BleAnalysisLogUtil. Code 2 or 3 is
     * chosen by isOnline, and code 5 or 6 by isSend.
     */
    public static final int TYPE_BLE_DEVICE_ACTIVE = 1;
    public static final int TYPE_BLE_DEVICE_ONLINE = 2;
    public static final int TYPE_BLE_DEVICE_OFFLINE = 3;
    public static final int TYPE_BLE_DEVICE_DELETE = 4;
    public static final int TYPE_BLE_DEVICE_DPS_SENDER = 5;
    public static final int TYPE_BLE_DEVICE_DPS_RECEIVE = 6;

}
