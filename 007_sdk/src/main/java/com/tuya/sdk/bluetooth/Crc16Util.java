package com.tuya.sdk.bluetooth;

/**
 * The frames' CRC-16 under this version's name.
 */
public class Crc16Util {
    public static byte[] calculate(byte[] data) {
        return Crc16.crc16(data);
    }
}
