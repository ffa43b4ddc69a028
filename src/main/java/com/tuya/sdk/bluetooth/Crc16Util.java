package com.tuya.sdk.bluetooth;

/**
 * The frames' CRC-16 under this version's name.
 */
public class Crc16Util {
    public static byte[] calculate(byte[] data) {
        return Crc16.crc16(data);
    }

    /**
     * One check byte over the first len bytes (CRC-8, polynomial 0x07), as the beacon frames carry.
     */
    public static byte computeCrc(byte[] data, int len) {
        // Starts at 0 with no final XOR. Only the first len bytes count, so a trailing check byte
        // can be left out.
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                // Masking after each shift keeps the value to eight bits.
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
            }
        }
        return (byte) crc;
    }
}
