/*
 * Collects log tag strings, each built by putting a shared prefix in front of a component name.
 */
package com.tuya.sdk.bluetooth;

public class LogTags {

    /**
     * Every tag below starts with this prefix, so changing it renames all of them at once; e.g.
     * TAG_SCANNER becomes "tyble_Scanner".
     */
    public static final String TAG_PREFIX = "tyble_";
    /**
     * Joining two constant strings yields a compile-time constant, so these tags can be used where
     * a constant expression is required, such as switch cases or annotation values.
     */
    public static final String TAG_ABS_CONTROLLER = TAG_PREFIX + "AbsController";
    public static final String TAG_BLE_DEVICE_CONTROLLER = TAG_PREFIX + "BleDeviceController";
    public static final String TAG_WIFI_V2_CONTROLLER = TAG_PREFIX + "WifiV2Controller";
    public static final String TAG_V2_WIFI_BASE_CONNECT = TAG_PREFIX + "V2WIFIBaseConnect";
    public static final String TAG_WIFI_V1_CONTROLLER = TAG_PREFIX + "WifiV1Controller";
    public static final String TAG_DPS_CACHE = TAG_PREFIX + "DpsCache";
    public static final String TAG_CONTROLLER_V2 = TAG_PREFIX + "ControllerV2";
    public static final String TAG_CONTROLLER_V4 = TAG_PREFIX + "ControllerV4";
    public static final String TAG_CONTROLLER_V1 = TAG_PREFIX + "ControllerV1";
    public static final String TAG_CONTROLLER_V1_PLUS = TAG_PREFIX + "ControllerV1_PLUS";
    public static final String TAG_WORKER_THREAD = TAG_PREFIX + "WorkerThread";
    public static final String TAG_CONNECT_MANAGER = TAG_PREFIX + "ConnectManager";
    public static final String TAG_TUYA_DEVICE = TAG_PREFIX + "TuyaDevice";
    public static final String TAG_TUYA_WIFI_DEVICE = TAG_PREFIX + "TuyaWifiDevice";
    public static final String TAG_WIFI_MANAGER = TAG_PREFIX + "WifiManager";
    public static final String TAG_UNBIND_THREAD = TAG_PREFIX + "UnbindThread";
    public static final String TAG_UNBIND_MANAGER = TAG_PREFIX + "UnbindManager";
    public static final String TAG_JNI_LIB = TAG_PREFIX + "JniLib";

    /**
     * These follow the same rule; e.g. TAG_CM_HELPER resolves to "tyble_CMHelper".
     */
    public static final String TAG_SCANNER = TAG_PREFIX + "Scanner";
    public static final String TAG_CHANNEL_DATA = TAG_PREFIX + "ChannelData";
    public static final String TAG_CHANNEL_CONTROLLER = TAG_PREFIX + "ChannelController";
    public static final String TAG_CM_HELPER = TAG_PREFIX + "CMHelper";
}
