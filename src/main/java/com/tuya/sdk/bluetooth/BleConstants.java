/*
 * Gathers the strings and numbers used when reporting BLE activity through the log plugin. These
 * are 32-character event ids, config and connection report keys, OTA profile names and failure
 * reasons, Wi-Fi pairing step names, and the mesh log type codes. The top-level type values 1 to 6
 * match the literals MeshLogReporter writes into its beans, and MESH_LOG_EVENT_ID equals the id
 * MeshLogReporter.sendLog passes. Those methods use literals rather than these fields, so editing
 * a value here does not change what they send. Nested classes group the keys for the connection,
 * OTA and Wi-Fi pairing processes.
 */
package com.tuya.sdk.bluetooth;

/**
 * BLE 模块日志上报相关常量。
 */
public class BleConstants {

    /** Mesh 日志事件 ID */
    public static final String MESH_LOG_EVENT_ID = "c0eada22bd25363df647c925d0a8fd50";
    /**
     * A second opaque event id, distinct from MESH_LOG_EVENT_ID, so events sent with it form a
     * separate stream.
     */
    public static final String DEVICE_ACTION_EVENT_ID = "a5edb7fb59a6b10ff6959150ddf73388";

    // =========================================================================
    // 日志 type 值定义
    // =========================================================================

    public static final int LOG_TYPE_DEVICE_INFO = 1;

    /**
     * The value MeshLogReporter.reportBluetoothState uses when its result is true. Type 3 is its
     * false branch, which also records whether Bluetooth is on.
     */
    public static final int LOG_TYPE_SUCCESS = 2;

    /**
     * 蓝牙状态变化日志
     */
    public static final int LOG_TYPE_BLUETOOTH_STATE = 3;

    /**
     * 删除结果日志
     */
    public static final int LOG_TYPE_DELETE = 4;

    /**
     * Type 5 is the value reportDpsChange sets when isReceived is true.
     */
    public static final int LOG_TYPE_DPS_REPORT = 5;

    /**
     * Type 6 is set when isReceived is false. Types 5 and 6 differ only in that flag, and both
     * carry the parsed dps map.
     */
    public static final int LOG_TYPE_DPS_UPLOAD = 6;

    // =========================================================================
    // CONFIG_BLE — 连接配置 key
    // =========================================================================
    /**
     * 标准 BLE 配置
     */
    public static final String CONFIG_BLE = "ble_config_ble";

    /**
     * 标准 BLE 安全协议配置
     */
    public static final String CONFIG_BLE_SECURITY = "ble_config_ble_security";

    // =========================================================================
    // ConnectConstants — BLE 连接过程
    // =========================================================================
    public static class ConnectConstants {
        /**
         * Event id for connection reports. The four strings below are its report keys, split by
         * standard versus security protocol and by connect versus direct connect.
         */
        public static final String CONNECT_ID = "c29bb3a9fe300fcc9dee70068309a5c5";
        /**
         * 标准 BLE 连接的上报字段
         */
        public static final String CONNECT_BLE = "ble_connect_ble";
        /**
         * 标准 BLE 直连的上报字段
         */
        public static final String DIRECT_CONNECT_BLE = "ble_direct_connect_ble";
        /**
         * 标准 BLE 安全协议连接的上报字段
         */
        public static final String CONNECT_BLE_SECURITY = "ble_connect_ble_security";
        /**
         * 标准 BLE 安全协议直连的上报字段
         */
        public static final String DIRECT_CONNECT_BLE_SECURITY = "ble_direct_connect_ble_security";
    }

    // =========================================================================
    // Beacon 配置 key
    // =========================================================================
    public static final String CONFIG_BEACON = "ble_config_beacon";

    // =========================================================================
    // OtaConstants — OTA 升级过程
    // =========================================================================
    public static class OtaConstants {
        /** OTA 事件 ID */
        public static final String OTA_CONFIG_ID = "09ab59808da00453664333dcf339af58";
        /** BLEOTA 1.0 profile */
        public static final String OTA_V1 = "ble_ota_v1";
        /** BLEOTA 1.0 pro profile */
        public static final String OTA_V1_PRO = "ble_ota_v1_pro";
        /** BLEOTA 1.0 plus profile */
        public static final String OTA_V1_PLUS = "ble_ota_v1_plus";
        /** BLEOTA 2.0 profile */
        public static final String OTA_V2 = "ble_ota_v2";
        /** BLEOTA 2.0 mcu profile */
        public static final String OTA_MCU_V2 = "ble_ota_mcu_v2";
        /** BLEOTA 4.0 profile */
        public static final String OTA_V4 = "ble_ota_v4";
        /** BLEOTA 4.0 mcu profile */
        public static final String OTA_MCU_V4 = "ble_ota_mcu_v4";
        /** 失败原因：升级文件读取失败 */
        public static final String OTA_FILE_LOAD_FAIL = "BLE_OTA_FILE_LOAD_FAIL";
        /** 失败原因：File send failure */
        public static final String OTA_SEND_FAIL = "BLE_OTA_SEND_FAIL";
        /** 失败原因：升级结果失败 */
        public static final String OTA_RESULT_FAIL = "BLE_OTA_RESULT_FAIL";
        /** 失败原因：ACK 失败 */
        public static final String OTA_ACK_FAIL = "BLE_OTA_ACK_FAIL";
        /** 失败原因：设备状态异常 */
        public static final String OTA_DEVICE_STATE_FAIL = "BLE_OTA_DEVICE_STATE_FAIL";
        /** 失败原因：设备文件校验失败 */
        public static final String OTA_DEVICE_FILE_CHECK_FAIL = "BLE_OTA_DEVICE_FILE_CHECK_FAIL";
        /** 失败原因：偏移索引异常 */
        public static final String OTA_OFFSET_INDEX_FAIL = "BLE_OTA_OFFSET_INDEX_FAIL";
        /** 失败原因：超时 */
        public static final String OTA_TIME_OUT = "BLE_OTA_TIME_OUT";
        /** 失败原因：未知 */
        public static final String OTA_UNKNOWN = "BLE_OTA_UNKNOWN";
        /** 失败原因：连接断开 */
        public static final String OTA_DISCONNECT = "BLE_OTA_DISCONNECT";
    }

    // =========================================================================
    // WifiConfigConstants — 配网过程
    // =========================================================================
    public static class WifiConfigConstants {
        /** 配网事件 ID */
        public static final String WIFI_CONFIG_ID = "9bdc5e88ec8589fbe7fd49847ef5bc61";
        /**
         * Report keys for the two BLE Wi-Fi pairing flows; the step names that follow serve both
         * flows.
         */
        public static final String WIFI_CONFIG_BLE_WIFI = "wifi_config_ble_wifi";
        public static final String WIFI_CONFIG_BLE_WIFI_2 = "wifi_config_ble_wifi_2";
        /** 请求 Token */
        public static final String TOKEN = "token";
        /** 请求 Token 失败 */
        public static final String TOKEN_FAILURE = "token_failure";
        /** 上线 */
        public static final String ONLINE = "online";
        /** 更新设备信息 */
        public static final String UPDATE_DEVICE = "update_device";
        /** 更新设备信息失败 */
        public static final String UPDATE_DEVICE_FAILURE = "update_device_failure";
        /**
         * Step name for an error, kept apart from the specific token_failure and
         * update_device_failure steps.
         */
        public static final String ERROR = "error";
        /** 事件 ID A */
        public static final String EVENT_ID_A = "bc78b0af622a504d8d1d7dc12bf84f0c";
        /** 事件 ID B */
        public static final String EVENT_ID_B = "3c99d3ab3debaf41d896296b490d2a85";
        /** 事件 ID C */
        public static final String EVENT_ID_C = "f22f53893cedc95aa34844b792f341ba";
    }
}
