/*
 * Maps the hardware error codes to English messages. Each int constant is a key that the static
 * block puts into ERROR_MESSAGES, and the two lookup methods read that map. getErrorMessage falls
 * back to the unknown-error text with the code appended, and getMissingParamMessage fills the one
 * message that holds a %s placeholder. The map is filled once, when the class is initialized,
 * before either method can run.
 */
package com.tuya.sdk.hardware;

import java.util.HashMap;
import java.util.Map;

/**
 * 硬件错误代码常量定义类
 */
public class HardwareErrorCodes {

    // 基础错误代码
    public static final int ERR_BLE_NOT_SUPPORTED = 207001;
    /**
     * The codes run consecutively from 207001 to 207026, twenty-six in all, and each gets exactly
     * one message in the static block.
     */
    public static final int ERR_INVALID_HOME_ID = 207002;
    public static final int ERR_MISSING_PARAM = 207003;
    public static final int ERR_INVALID_TIMEOUT = 207004;
    public static final int ERR_DEVICE_TYPE_NOT_SUPPORTED = 207005;
    public static final int ERR_BUSY = 207006;
    public static final int ERR_TIMEOUT = 207007;
    public static final int ERR_TOKEN_EXPIRED = 207008;
    public static final int ERR_UNKNOWN = 207009;
    public static final int ERR_DEVICE_SERVICE_NOT_SUPPORTED = 207010;
    public static final int ERR_DEPENDENT_SERVICE = 207011;
    public static final int ERR_REMOTE_REQUEST = 207012;
    public static final int ERR_DEVICE_NETWORK = 207013;
    public static final int ERR_ZIGBEE_MAC_EMPTY = 207014;
    public static final int ERR_ZIGBEE_GATEWAY_INFO = 207015;
    public static final int ERR_DATA_FORMAT = 207016;
    public static final int ERR_ROUTER_NOT_FOUND = 207017;
    public static final int ERR_WIFI_PASSWORD = 207018;
    public static final int ERR_ROUTER_CONNECT = 207019;
    public static final int ERR_DHCP = 207020;
    public static final int ERR_NETWORK_CONNECT = 207021;
    public static final int ERR_GET_URL = 207022;
    public static final int ERR_WIFI_ACTIVE = 207023;
    public static final int ERR_ZIGBEE_GATEWAY_NOT_SUPPORTED = 207024;
    public static final int ERR_ZIGBEE_GATEWAY_UNKNOWN = 207025;
    public static final int ERR_SUB_DEVICE_LIMIT_EXCEEDED = 207026;

    // 错误信息映射
    public static final Map<Integer, String> ERROR_MESSAGES = new HashMap<>(26, 1.2f);

    static {
        // Capacity 26 with load factor 1.2 rounds up to a 32-slot table whose resize threshold is
        // 38, so all 26 entries fit without a resize.
        ERROR_MESSAGES.put(ERR_BLE_NOT_SUPPORTED, "ble service does not support");
        ERROR_MESSAGES.put(ERR_INVALID_HOME_ID, "invalid homeId");
        // The %s stays in the stored text; getMissingParamMessage fills it, while getErrorMessage
        // returns the template unfilled for this code.
        ERROR_MESSAGES.put(ERR_MISSING_PARAM, "missing param: %s");
        ERROR_MESSAGES.put(ERR_INVALID_TIMEOUT, "invalid timeout");
        ERROR_MESSAGES.put(ERR_DEVICE_TYPE_NOT_SUPPORTED, "device type does not support");
        ERROR_MESSAGES.put(ERR_BUSY, "doing");
        ERROR_MESSAGES.put(ERR_TIMEOUT, "timeout");
        ERROR_MESSAGES.put(ERR_TOKEN_EXPIRED, "token expire");
        ERROR_MESSAGES.put(ERR_UNKNOWN, "unknown error");
        ERROR_MESSAGES.put(ERR_DEVICE_SERVICE_NOT_SUPPORTED, "device service does not support");
        ERROR_MESSAGES.put(ERR_DEPENDENT_SERVICE, "dependent service exception");
        ERROR_MESSAGES.put(ERR_REMOTE_REQUEST, "remote request failure");
        ERROR_MESSAGES.put(ERR_DEVICE_NETWORK, "device failed to connect to the internet");
        ERROR_MESSAGES.put(ERR_ZIGBEE_MAC_EMPTY, "zigbee mac is empty");
        ERROR_MESSAGES.put(ERR_ZIGBEE_GATEWAY_INFO, "zigbee gateway info error");
        ERROR_MESSAGES.put(ERR_DATA_FORMAT, "data format error");
        ERROR_MESSAGES.put(ERR_ROUTER_NOT_FOUND, "not found router");
        ERROR_MESSAGES.put(ERR_WIFI_PASSWORD, "wifi password error");
        ERROR_MESSAGES.put(ERR_ROUTER_CONNECT, "connect router error");
        ERROR_MESSAGES.put(ERR_DHCP, "dhcp error");
        ERROR_MESSAGES.put(ERR_NETWORK_CONNECT, "connect network failed");
        ERROR_MESSAGES.put(ERR_GET_URL, "get url error");
        ERROR_MESSAGES.put(ERR_WIFI_ACTIVE, "wifi active error");
        ERROR_MESSAGES.put(ERR_ZIGBEE_GATEWAY_NOT_SUPPORTED, "zigbee gateway not support");
        ERROR_MESSAGES.put(ERR_ZIGBEE_GATEWAY_UNKNOWN, "zigbee gateway unknown error");
        ERROR_MESSAGES.put(ERR_SUB_DEVICE_LIMIT_EXCEEDED, "the number of gateway sub devices exceeds the upper limit");
    }

    /**
     * 获取错误信息
     */
    public static String getErrorMessage(int errorCode) {
        // Known codes return their text directly and any other code falls back, e.g. 123 yields
        // "unknown error: 123". containsKey is checked first because get alone would return null
        // for an absent key.
        return ERROR_MESSAGES.containsKey(errorCode) ?
                ERROR_MESSAGES.get(errorCode) :
                ERROR_MESSAGES.get(ERR_UNKNOWN) + ": " + errorCode;
    }

    /**
     * 获取带参数的错误信息
     */
    public static String getMissingParamMessage(String paramName) {
        // Formats the stored template, e.g. "homeId" gives "missing param: homeId"; a null name
        // prints as "missing param: null".
        return String.format(ERROR_MESSAGES.get(ERR_MISSING_PARAM), paramName);
    }
}
