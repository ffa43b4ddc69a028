/*
 * Holds GATT service and characteristic UUIDs as public static fields, with 16-bit ids expanded
 * into the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb. The fields are not final, so
 * they can be reassigned at runtime.
 */
package com.tuya.sdk.bluetooth;

import java.util.UUID;

public class BleUuids {

    public static UUID SERVICE_1910 = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb");

    public static UUID CHAR_2B11 = UUID.fromString("00002b11-0000-1000-8000-00805f9b34fb");
    /**
     * Same value as SERVICE_1910, so the two compare equal; SERVICE_1920_ALT and SERVICE_FD50_ALT
     * likewise repeat their counterparts.
     */
    public static UUID SERVICE_1910_ALT= UUID.fromString("00001910-0000-1000-8000-00805f9b34fb");
    public static UUID CHAR_2B10 = UUID.fromString("00002b10-0000-1000-8000-00805f9b34fb");

    public static UUID SERVICE_1912 = UUID.fromString("00001912-0000-1000-8000-00805f9b34fb");
    public static UUID CHAR_2B12 = UUID.fromString("00002b12-0000-1000-8000-00805f9b34fb");

    public static UUID SERVICE_1920 = UUID.fromString("00001920-0000-1000-8000-00805f9b34fb");
    public static UUID CHAR_2B23 = UUID.fromString("00002b23-0000-1000-8000-00805f9b34fb");
    public static UUID SERVICE_1920_ALT = UUID.fromString("00001920-0000-1000-8000-00805f9b34fb");
    public static UUID CHAR_2B24 = UUID.fromString("00002b24-0000-1000-8000-00805f9b34fb");

    //指定服务UUID：0xfd50
    public static UUID SERVICE_FD50 = UUID.fromString("0000fd50-0000-1000-8000-00805f9b34fb");
    /**
     * The vendor characteristics are full 128-bit UUIDs outside the base range; UUID.fromString
     * accepts the uppercase hex.
     */
    public static UUID CHAR_VENDOR_1 = UUID.fromString("00000001-0000-1001-8001-00805F9B07D0");
    public static UUID SERVICE_FD50_ALT = UUID.fromString("0000fd50-0000-1000-8000-00805f9b34fb");
    public static UUID CHAR_VENDOR_2 = UUID.fromString("00000002-0000-1001-8001-00805F9B07D0");

}
