/*
 * Fixed GATT UUIDs for three channels: the main command channel, version 1 OTA and the DC channel.
 */
package com.tuya.sdk.ble.core.connect;

import java.util.UUID;

/**
 * 协议 uuid 配置
 */
public class TuyaUUIDs {

    /**
     * Write and notify use the same service UUID here and differ only in characteristic, so one
     * discovered service provides both.
     */
    public static UUID TUYA_WRITE_SERVICE = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb");
    public static UUID TUYA_WRITE_CHARACTER_UUID = UUID.fromString("00002b11-0000-1000-8000-00805f9b34fb");
    public static UUID TUYA_NOTIFY_SERVICE = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb");
    public static UUID TUYA_NOTIFY_CHARACTER_UUID = UUID.fromString("00002b10-0000-1000-8000-00805f9b34fb");

    /**
     * OTA v1 declares only a write characteristic, with no notify pair.
     */
    public static UUID OTA_V1_SERVICE = UUID.fromString("00001912-0000-1000-8000-00805f9b34fb");
    public static UUID OTA_V1_WRITE_CHARACTER_UUID = UUID.fromString("00002b12-0000-1000-8000-00805f9b34fb");

    /**
     * The DC channel follows the same pattern, with one service and separate write and notify
     * characteristics.
     */
    public static UUID DC_WRITE_SERVICE = UUID.fromString("00001920-0000-1000-8000-00805f9b34fb");
    public static UUID DC_WRITE_CHARACTER_UUID = UUID.fromString("00002b23-0000-1000-8000-00805f9b34fb");
    public static UUID DC_NOTIFY_SERVICE = UUID.fromString("00001920-0000-1000-8000-00805f9b34fb");
    public static UUID DC_NOTIFY_CHARACTER_UUID = UUID.fromString("00002b24-0000-1000-8000-00805f9b34fb");

}
