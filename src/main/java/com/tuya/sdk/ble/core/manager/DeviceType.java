/*
 * Integer codes compared against a scanned bean's category; BLEConfigScanner maps SINGLE_BLE_P1
 * and SINGLE_BLE_P2 to config types.
 */
package com.tuya.sdk.ble.core.manager;

public class DeviceType {
    // 单模BLE
    public static int SINGLE_BLE_P1 = 100;
    public static int SINGLE_BLE_P1_PLUS = 102;

    // 双模
    public static int WIFI_BLE_P1 = 101;

    // P2 单模BLE
    public static int SINGLE_BLE_P2 = 200;

    public static int SINGLE_BLE_P3 = 300;
    public static int WIFI_BLE_P3 = 301;
    public static int SINGLE_BLE_FOR_WIFI_P3 = 302;
}
