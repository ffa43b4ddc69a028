/*
 * Byte values for BLE frame fields: frame types, status codes, mode codes and levels, each fitting
 * in one unsigned byte.
 */
package com.tuya.sdk.bluetooth;

/**
 * BLE 帧字段常量
 */
public class BleFrameConstants {

    /** 帧Type常量 */
    public static final byte FRAME_TYPE_A = (byte) 0x01;
    public static final byte FRAME_TYPE_B = (byte) 0x02;
    public static final byte FRAME_TYPE_C = (byte) 0x03;
    public static final byte FRAME_TYPE_D = (byte) 0x04;
    /**
     * 0x06 fits in a byte without the cast. No frame type 0x05 is defined, so the letters skip E.
     */
    public static final byte FRAME_TYPE_F = 0x06;
    public static final byte FRAME_TYPE_G = (byte) 0x07;
    public static final byte FRAME_TYPE_H = (byte) 0x08;
    public static final byte FRAME_TYPE_I = (byte) 0x09;

    // ---- 状态码 ----
    public static final byte STATUS_OK = (byte) 0x00;
    /**
     * The nonzero codes follow STATUS_OK = 0x00.
     */
    public static final byte STATUS_A = (byte) 0x01;
    public static final byte STATUS_B = (byte) 0x02;
    public static final byte STATUS_C = (byte) 0x03;

    // ---- 模式码 ----
    public static final byte MODE_0 = (byte) 0x00;
    public static final byte MODE_1 = (byte) 0x01;
    public static final byte MODE_2 = (byte) 0x02;
    public static final byte MODE_3 = (byte) 0x03;
    public static final byte MODE_4 = (byte) 0x04;
    public static final byte MODE_5 = (byte) 0x05;

    // ---- 等级 ----
    public static final byte LEVEL_0 = (byte) 0x00;
    public static final byte LEVEL_1 = (byte) 0x01;
    public static final byte LEVEL_2 = (byte) 0x02;
    /**
     * Same value as LEVEL_2, so levels run from 0 to 2.
     */
    public static final byte LEVEL_MAX = (byte) 0x02;
}
