/*
 * Integer function codes for the Bluetooth command protocol. The sender codes cover device info,
 * pairing, data points, status, unbind, reset, Wi-Fi setup, pass-through data, the OTA steps and
 * forced unbind. The receive codes cover incoming data points, status and time requests.
 * getFunctionName maps a code to its constant's name for log lines.
 */
package com.tuya.sdk.bluetooth;

/**
 * 功能码
 */
public class FunctionCode {

    // ble sender ---------------------------------------------------------------------------------------------------
    // 获取设备信息
    public static final int FUN_SENDER_DEVICE_INFO = 0;
    // 配对
    public static final int FUN_SENDER_PAIR = 1;
    // 下发DP点数据
    public static final int FUN_SENDER_DPS = 2;
    // 获取设备状态
    public static final int FUN_SENDER_DEVICE_STATUS = 3;

    // 解除绑定功能码
    public static final int FUN_SENDER_UNBIND = 5;

    // 设备复位功能码
    public static final int FUN_SENDER_DEVICE_RESET = 6;

    //配置WIFI信息
    public static final int FUN_SENDER_WIFI_INFO = 33;
    //配置WIFI结果回执
    public static final int FUN_RECEIVE_CONFIG_RESULT = 34;
    //透传数据
    public static final int FUN_SENDER_DATA_TRANSFER = 35;

    /**
     * These are named only by value. getFunctionName has no case for them, so it logs them as
     * unknown.
     */
    public static final int CODE_37 = 37;
    public static final int CODE_39 = 39;

    //OTA 升级

    public static final int FUN_SENDER_OTA_START = 0x000c;
    /**
     * The OTA codes run in order from 12 (start) to 16 (over).
     */
    public static final int FUN_SENDER_OTA_FILE = 0x000d;
    public static final int FUN_SENDER_OTA_OFFSET = 0x000e;
    public static final int FUN_SENDER_OTA_UPGRADE = 0x000f;
    public static final int FUN_SENDER_OTA_OVER = 0x0010;

    // 强制解绑
    public static final int FUN_SENDER_FORCE_UNBIND = 0x0014;

    /**
     * Like CODE_37 and CODE_39, these have no case in getFunctionName.
     */
    public static final int CODE_21 = 0x0015;
    public static final int CODE_22 = 0x0016;
    public static final int CODE_23 = 0x0017;

    /**
     * The receive codes are 0x8001 and up in hex, so each has bit 15 set, which keeps them apart
     * from the small sender codes.
     */
    public static final int FUN_RECEIVE_DP = 32769;
    public static final int FUN_RECEIVE_TIME_DP = 32771;
    public static final int FUN_RECEIVE_STATUS_DP = 32772;
    public static final int FUN_RECEIVE_STATUS_TIME_DP = 32773;
    /**
     * These two are also absent from getFunctionName.
     */
    public static final int CODE_32774 = 32774;
    public static final int CODE_32775 = 32775;
    public static final int FUN_RECEIVE_TIME1_REQ = 32785;
    public static final int FUN_RECEIVE_TIME2_REQ = 32786;

    /**
     * The aliases hold the same ints as their targets, so the switch cannot list them separately.
     * They log under the primary names.
     */
    public static final int FUN_SENDER_DPS_ALIAS = FUN_SENDER_DPS;
    public static final int FUN_SENDER_DEVICE_INFO_ALIAS = FUN_SENDER_DEVICE_INFO;

    // 功能码名称，用于日志
    public static String getFunctionName(int functionCode) {
        switch (functionCode) {
            case FUN_SENDER_DEVICE_INFO:
                return "FUN_SENDER_DEVICE_INFO";
            case FUN_SENDER_PAIR:
                return "FUN_SENDER_PAIR";
            case FUN_SENDER_DPS:
                return "FUN_SENDER_DPS";
            case FUN_SENDER_DEVICE_STATUS:
                return "FUN_SENDER_DEVICE_STATUS";
            case FUN_SENDER_UNBIND:
                return "FUN_SENDER_UNBIND";
            case FUN_SENDER_DEVICE_RESET:
                return "FUN_SENDER_DEVICE_RESET";
            case FUN_SENDER_OTA_START:
                return "FUN_SENDER_OTA_START";
            case FUN_SENDER_OTA_FILE:
                return "FUN_SENDER_OTA_FILE";
            case FUN_SENDER_OTA_OFFSET:
                return "FUN_SENDER_OTA_OFFSET";
            case FUN_SENDER_OTA_UPGRADE:
                return "FUN_SENDER_OTA_UPGRADE";
            case FUN_SENDER_OTA_OVER:
                return "FUN_SENDER_OTA_OVER";
            case FUN_SENDER_FORCE_UNBIND:
                return "FUN_SENDER_FORCE_UNBIND";
            case FUN_SENDER_WIFI_INFO:
                return "FUN_SENDER_WIFI_INFO";
            case FUN_RECEIVE_CONFIG_RESULT:
                return "FUN_RECEIVE_CONFIG_RESULT";
            case FUN_SENDER_DATA_TRANSFER:
                return "FUN_SENDER_DATA_TRANSFER";
            case FUN_RECEIVE_DP:
                return "FUN_RECEIVE_DP";
            case FUN_RECEIVE_TIME_DP:
                return "FUN_RECEIVE_TIME_DP";
            case FUN_RECEIVE_STATUS_DP:
                return "FUN_RECEIVE_STATUS_DP";
            case FUN_RECEIVE_STATUS_TIME_DP:
                return "FUN_RECEIVE_STATUS_TIME_DP";
            case FUN_RECEIVE_TIME1_REQ:
                return "FUN_RECEIVE_TIME1_REQ";
            case FUN_RECEIVE_TIME2_REQ:
                return "FUN_RECEIVE_TIME2_REQ";
            default:
                // Any code without a case falls here, so 37 gives "unknown code = 37".
                return "unknown code = " + functionCode;
        }
    }
}
