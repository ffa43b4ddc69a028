/*
 * Holds integer error codes from 0x0100 to 0x0109 as constants. The private constructor keeps the
 * class from being instantiated, so the codes are only read as static fields.
 */
package com.tuya.sdk.ble.core.channel;

public class V2GattCode {
    public static final int ERROR_DC_INIT = 0x0100;
    public static final int ERROR_DC_PARAM = 0x0101;
    public static final int ERROR_BLE_ERROR = 0x0102;
    public static final int ERROR_BLE_DISCONNECT = 0x0103;
    public static final int ERROR_BLE_BUSY = 0x0104;
    public static final int ERROR_BLE_NO_DEV_ID = 0x0105;
    public static final int ERROR_DATA_PARSE = 0x0106;
    public static final int ERROR_DATA_UPLOAD = 0x0107;
    public static final int ERROR_DATA_CHECK = 0x0108;
    public static final int ERROR_BLE_TIME_OUT = 0x0109;

    private V2GattCode() {
    }
}
