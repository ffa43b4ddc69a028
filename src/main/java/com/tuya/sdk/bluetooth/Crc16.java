package com.tuya.sdk.bluetooth;

/**
 * CRC-16 of the v2/v3 BLE frames (reflected polynomial 0xA001, start 0xFFFF), two bytes big-endian.
 */
public class Crc16 {
    public static byte[] crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                // Bits are taken LSB first. With start 0xFFFF and no final XOR this is
                // CRC-16/MODBUS.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        // High byte first. An empty input gives FF FF.
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }
}
