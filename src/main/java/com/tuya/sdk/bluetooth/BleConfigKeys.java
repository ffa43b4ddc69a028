/*
 * String and int constants grouped by area: pairing and connecting, Wi-Fi setup and firmware
 * update. Each group has one opaque event id plus the type or step strings that go with it.
 * OtaStatHelper uses the OTA event id and type strings to label its statistics, and the other
 * groups follow the same id-plus-types layout.
 */
package com.tuya.sdk.bluetooth;

public class BleConfigKeys {

    /**
     * The plain and security variants each have their own event id and type string, so a caller
     * picks both together.
     */
    public static final String BLE_CONFIG_EVENT_ID = "c0430632c2629824f8f6f5ed7db11287";
    public static final String BLE_CONFIG_SECURITY_EVENT_ID = "a5edb7fb59a6b10ff6959150ddf73388";
    public static final String BLE_CONFIG_TYPE = "ble_config_ble";
    public static final String BLE_CONFIG_SECURITY_TYPE = "ble_config_ble_security";
    /**
     * Plain numeric config kinds numbered 1 to 6; no code here reads them.
     */
    public static final int CONFIG_TYPE_1 = 1;
    public static final int CONFIG_TYPE_2 = 2;
    public static final int CONFIG_TYPE_3 = 3;
    public static final int CONFIG_TYPE_4 = 4;
    public static final int CONFIG_TYPE_5 = 5;
    public static final int CONFIG_TYPE_6 = 6;

    /**
     * Connection labels: the event id, plus separate type strings for normal and direct
     * connections, each with a security variant.
     */
    public static class ConnectConstants {
        // 连接蓝牙
        public static final String CONNECT_EVENT_ID = "c29bb3a9fe300fcc9dee70068309a5c5";
        public static final String CONNECT_BLE_TYPE = "ble_connect_ble";
        // 直连
        public static final String DIRECT_CONNECT_BLE_TYPE = "ble_direct_connect_ble";

        public static final String CONNECT_BLE_SECURITY_TYPE = "ble_connect_ble_security";
        public static final String DIRECT_CONNECT_BLE_SECURITY_TYPE = "ble_direct_connect_ble_security";
    }

    /**
     * Wi-Fi setup labels: the event id, two type strings, then step names for token, online,
     * device update and error outcomes, each failure paired with its step.
     */
    public static class WifiConfigConstants {
        public static final String WIFI_CONFIG_EVENT_ID = "9bdc5e88ec8589fbe7fd49847ef5bc61";
        public static final String WIFI_CONFIG_BLE_WIFI = "wifi_config_ble_wifi";
        public static final String WIFI_CONFIG_BLE_WIFI_2 = "wifi_config_ble_wifi_2";
        public static final String TOKEN = "token";
        public static final String TOKEN_FAILURE = "token_failure";
        public static final String ONLINE = "online";
        public static final String UPDATE_DEVICE = "update_device";
        public static final String UPDATE_DEVICE_FAILURE = "update_device_failure";
        public static final String ERROR = "error";
        /**
         * Three further opaque event ids, kept apart from WIFI_CONFIG_EVENT_ID.
         */
        public static final String EXTRA_EVENT_ID_1 = "bc78b0af622a504d8d1d7dc12bf84f0c";
        public static final String EXTRA_EVENT_ID_2 = "3c99d3ab3debaf41d896296b490d2a85";
        public static final String EXTRA_EVENT_ID_3 = "f22f53893cedc95aa34844b792f341ba";
    }

    /**
     * Firmware update labels; OtaStatHelper.startOtaStat picks one of the seven ble_ota_* values
     * as the "type" entry, and every OTA report goes under OTA_EVENT_ID.
     */
    public static class OtaConstants {
        public static final String OTA_EVENT_ID = "09ab59808da00453664333dcf339af58";
        public static final String OTA_TYPE_V1 = "ble_ota_v1";
        public static final String OTA_TYPE_V1_PRO = "ble_ota_v1_pro";
        public static final String OTA_TYPE_V1_PLUS = "ble_ota_v1_plus";
        public static final String OTA_TYPE_V2 = "ble_ota_v2";
        public static final String OTA_TYPE_MCU_V2 = "ble_ota_mcu_v2";
        public static final String OTA_TYPE_V4 = "ble_ota_v4";
        public static final String OTA_TYPE_MCU_V4 ="ble_ota_mcu_v4";
        /**
         * Upper-case failure codes; OtaStatHelper.statFail stores whatever message string it is
         * given as "errorMsg".
         */
        public static final String OTA_FILE_LOAD_FAIL = "BLE_OTA_FILE_LOAD_FAIL";
        public static final String OTA_SEND_FAIL = "BLE_OTA_SEND_FAIL";
        public static final String OTA_RESULT_FAIL = "BLE_OTA_RESULT_FAIL";
        public static final String OTA_ACK_FAIL = "BLE_OTA_ACK_FAIL";
        public static final String OTA_DEVICE_STATE_FAIL = "BLE_OTA_DEVICE_STATE_FAIL";
        public static final String OTA_DEVICE_FILE_CHECK_FAIL = "BLE_OTA_DEVICE_FILE_CHECK_FAIL";
        public static final String OTA_OFFSET_INDEX_FAIL = "BLE_OTA_OFFSET_INDEX_FAIL";
        public static final String OTA_TIME_OUT = "BLE_OTA_TIME_OUT";
        public static final String OTA_UNKNOWN = "BLE_OTA_UNKNOWN";
        public static final String OTA_DISCONNECT = "BLE_OTA_DISCONNECT";
    }
}
