/*
 * Converts ints and strings to frame bytes. The fixed-size forms keep only the low bits, so
 * int2TwoBytes(0x12345) gives {0x23, 0x45}.
 */
package com.tuya.sdk.ble.core.utils;

import java.nio.charset.StandardCharsets;

/**
 * Integers and strings as frame bytes; the LE / Little forms are little-endian.
 */
public class TByteUtil {

    public static byte[] intToByteArray(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    public static byte[] intToByteArrayLE(int v) {
        // The low byte comes first: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    public static byte[] int2TwoBytes(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    public static byte[] int2TwoBytesLittle(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    public static byte[] stringToByte(String s) {
        // Unlike ASCUtils this encodes UTF-8, so one non-ASCII character can take several bytes.
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.isEmpty()) {
            return new byte[0];
        }
        // Each pair of hex digits makes one byte, so an odd final digit is dropped: "abc" gives
        // {0xAB}. A pair that is not hex throws NumberFormatException.
        int len = hex.length() / 2;
        byte[] r = new byte[len];
        for (int i = 0; i < len; i++) {
            r[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return r;
    }
}
