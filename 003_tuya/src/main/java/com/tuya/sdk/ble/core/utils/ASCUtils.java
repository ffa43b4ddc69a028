package com.tuya.sdk.ble.core.utils;

import java.nio.charset.StandardCharsets;

/**
 * ASCII text in BLE frames.
 */
public class ASCUtils {

    public static String byteToString(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.US_ASCII);
    }

    public static byte[] stringToByte(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] string2AscBytes(String s) {
        return stringToByte(s);
    }

    /**
     * True when every byte is a printable ASCII character.
     */
    public static boolean isVisableChar(byte[] b) {
        if (b == null) {
            return false;
        }
        for (byte c : b) {
            if (c < 0x20 || c > 0x7e) {
                return false;
            }
        }
        return true;
    }
}
