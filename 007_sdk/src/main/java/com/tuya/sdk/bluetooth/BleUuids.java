/*
 * Holds the GATT service and characteristic UUIDs used when talking to devices over Bluetooth: one
 * group for setup and result exchange, one for mesh. Several fields hold the same value under two
 * names: SERVICE_UUID_1910_ALT equals SERVICE_UUID_1910, SERVICE_UUID_1920_ALT equals
 * SERVICE_UUID_1920, and SERVICE_UUID_FD50_ALT equals SERVICE_UUID_FD50. The two mesh
 * characteristics are not built on the standard Bluetooth base UUID, unlike the rest.
 */
package com.tuya.sdk.bluetooth;

import java.util.UUID;

/**
 * Every field is public static but not final, so any caller can reassign one, and the change is
 * then seen by all other users of that field.
 */
public class BleUuids {

    /**
     * SetUp GATT 服务
     */
    public static UUID SERVICE_UUID_1910 = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb");
    /**
     * SetUp 配网特征码
     **/
    public static UUID CHAR_UUID_2B11 = UUID.fromString("00002b11-0000-1000-8000-00805f9b34fb");
    /**
     * GATT 服务
     */
    public static UUID SERVICE_UUID_1910_ALT = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb");
    /**
     * 配网回复特征码
     **/
    public static UUID CHAR_UUID_2B10 = UUID.fromString("00002b10-0000-1000-8000-00805f9b34fb");
    /**
     * GATT 服务
     */
    public static UUID SERVICE_UUID_1912 = UUID.fromString("00001912-0000-1000-8000-00805f9b34fb");
    /**
     * 配网夹码
     **/
    public static UUID CHAR_UUID_2B12 = UUID.fromString("00002b12-0000-1000-8000-00805f9b34fb");
    /**
     * 结果服务
     */
    public static UUID SERVICE_UUID_1920 = UUID.fromString("00001920-0000-1000-8000-00805f9b34fb");
    /**
     * 配网结果返回
     **/
    public static UUID CHAR_UUID_2B23 = UUID.fromString("00002b23-0000-1000-8000-00805f9b34fb");
    /**
     * 结果服务
     */
    public static UUID SERVICE_UUID_1920_ALT = UUID.fromString("00001920-0000-1000-8000-00805f9b34fb");
    /**
     * 配网夹结果返回
     **/
    public static UUID CHAR_UUID_2B24 = UUID.fromString("00002b24-0000-1000-8000-00805f9b34fb");


    // ================== mesh相关配网service ===============

    /**
     * GATT 服务
     */
    public static UUID SERVICE_UUID_FD50 = UUID.fromString("0000fd50-0000-1000-8000-00805f9b34fb");
    /**
     * mesh write特征码
     **/
    public static UUID CHAR_UUID_00000001 = UUID.fromString("00000001-0000-1001-8001-00805F9B07D0");


    /**
     * mesh notify特征码
     **/
    public static UUID CHAR_UUID_00000002 = UUID.fromString("00000002-0000-1001-8001-00805F9B07D0");


    /**
     * GATT 服务
     */
    public static UUID SERVICE_UUID_FD50_ALT = UUID.fromString("0000fd50-0000-1000-8000-00805f9b34fb");


}
