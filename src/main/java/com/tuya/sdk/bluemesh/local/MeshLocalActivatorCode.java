/*
 * Holds the fixed string status codes for local mesh activation, grouped by stage: login, auth
 * key, reset, connect and Wi-Fi in the 200xx series, then provisioning, configuration and OTA in
 * the 21xxx series. Most outcomes come as a success/error pair, and every value is a string
 * constant, so callers compare codes as text.
 */
package com.tuya.sdk.bluemesh.local;

/**
 * @description activator code
 */
public class MeshLocalActivatorCode {

    /**
     * 登录成功
     */
    public static final String LOGING_SUCCESS = "20010";
    /**
     * 登录失败
     */
    public static final String LOGING_ERROR = "20011";
    /**
     * 获取AuthKeyUUID成功
     */
    public static final String OBTAIN_AUTH_KEY_SUCCESS = "20012";
    /**
     * 获取AuthKeyUUID失败
     */
    public static final String OBTAIN_AUTH_KEY_ERROR = "20013";
    /**
     * 重置节点Address成功
     */
    public static final String RESET_NODE_SUCCESS = "20014";
    /**
     * 重置节点Address失败
     */
    public static final String RESET_NODE_ERROR = "20015";
    /**
     * 重置Mesh成功
     */
    public static final String RESET_MESH_SUCCESS = "20016";
    /**
     * 重置Mesh失败
     */
    public static final String RESET_MESH_ERROR = "20017";
    /**
     * 连接设备成功
     */
    public static final String CONNECT_SUCCESS = "20018";
    /**
     * 连接设备失败
     */
    public static final String CONNECT_ERROR = "20019";

    /**
     * These codes cover configuration failures and the Wi-Fi steps (reconnect, re-login, Wi-Fi
     * config), continuing the 200xx numbering in success/error pairs.
     */
    public static final String CONFIG_EXECEPTION = "20020";
    public static final String CONFIG_TIMEOUT = "20021";
    public static final String WIFI_RECONNECT_SUCCESS = "20022";
    public static final String WIFI_RECONNECT_ERROR = "20023";
    public static final String WIFI_RELOGING_SUCCESS = "20024";
    public static final String WIFI_RELOGING_ERROR = "20025";
    public static final String CONFIG_WIFI_SUCCESS = "20026";
    public static final String CONFIG_WIFI_ERROR = "20027";

    /**
     * Provisioning codes start a separate 21xxx series; from RANDOM_CONFORM_PROVISION_ERROR on,
     * values have six digits, so treat them as opaque strings and not as ordered numbers.
     */
    public static final String INVITE_SUCCESS = "21001";
    public static final String INVITE_ERROR = "21002";
    public static final String START_PROVISION_SUCCESS = "21003";
    public static final String START_PROVISION_ERROR = "21004";
    public static final String SEND_PUBLIC_KEY_PROVISION_SUCCESS = "21005";
    public static final String SEND_PUBLIC_KEY_PROVISION_ERROR = "21006";
    public static final String CONFORM_PROVISION_SUCCESS = "21007";
    public static final String CONFORM_PROVISION_ERROR = "21008";
    public static final String RANDOM_CONFORM_PROVISION_SUCCESS = "21009";
    public static final String RANDOM_CONFORM_PROVISION_ERROR = "210010";
    /**
     * Initialising the provisioning mode has only an error code, with no matching success code.
     */
    public static final String INIT_MODE_PROVISION_ERROR = "210011";
    public static final String SEDN_DATA_PROVISION_SUCCESS = "210013";
    public static final String SEDN_DATA_PROVISION_ERROR = "210014";

    /**
     * Post-provisioning configuration steps (composition data, app key, model binding,
     * publication, network transmit) each get a success/error pair.
     */
    public static final String CONFIG_COMPOSITION_DATA_SUCCESS = "210015";
    public static final String CONFIG_COMPOSITION_DATA_ERROR = "210016";
    public static final String CONFIG_ADD_APPKEY_SUCCESS = "210017";
    public static final String CONFIG_ADD_APPKEY_ERROR = "210018";
    public static final String CONFIG_BIND_MODEL_SUCCESS = "210019";
    public static final String CONFIG_BIND_MODEL_ERROR = "210020";
    public static final String CONFIG_PUBLICATION_MODEL_SUCCESS = "210021";
    public static final String CONFIG_PUBLICATION_MODEL_ERROR = "210022";
    public static final String CONFIG_NETWORK_TRANSMIT_SUCCESS = "210023";
    public static final String CONFIG_NETWORK_TRANSMIT_ERROR = "210024";
    /**
     * From here on the codes are single outcomes without a paired partner; CONFIG_START_CONFIG
     * marks the start of configuration rather than a result.
     */
    public static final String CONFIG_START_CONFIG = "210025";
    public static final String CONFIG_REGISTER_ERROR = "210026";
    public static final String CONFIG_GET_NODEID_ERROR = "210027";
    /**
     * The OTA stages (device info, start, prepare, offset, data, end of data) have error codes
     * only.
     */
    public static final String OTA_GET_DEVICE_INFO_ERROR = "210028";
    public static final String OTA_START_ERROR = "210029";
    public static final String OTA_PREPARE_FAIL_ERROR = "210030";
    public static final String OTA_SEND_OFFSET_ERROR = "210031";
    public static final String OTA_SEND_DATA_ERROR = "210032";
    public static final String OTA_SEND_DATA_OVER_ERROR = "210033";
    /**
     * These final codes report failures in notification, a dropped connection, and model
     * subscription during configuration.
     */
    public static final String CONFIG_NOTIFY_ERROR = "210034";
    public static final String CONFIG_CONNECT_BREAK_OFF_ERROR = "210035";
    public static final String CONFIG_MODEL_SUBSCRIPTION_ERROR = "210036";
}
