package com.tuya.sdk.ble.core.utils;

import java.nio.charset.StandardCharsets;

/**
 * ASCII text in BLE frames.
 */
public class ASCUtils {

    public static String byteToString(byte[] b) {
        // Bytes above 0x7f decode to the replacement character.
        return b == null ? null : new String(b, StandardCharsets.US_ASCII);
    }

    public static byte[] stringToByte(String s) {
        // Null gives an empty array, never null; non-ASCII characters become '?'.
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The bytes as hex digits, each digit one ASCII byte (lower case).
     */
    public static byte[] string2AscBytes(byte[] b) {
        byte[] r = new byte[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // The mask drops the sign extension: byte 0xA5 gives the ASCII bytes 'a' and '5'.
            r[2 * i] = (byte) Character.forDigit((b[i] >> 4) & 0xf, 16);
            r[2 * i + 1] = (byte) Character.forDigit(b[i] & 0xf, 16);
        }
        return r;
    }

    /**
     * True when every byte is a printable ASCII character.
     */
    public static boolean isVisableChar(byte[] b) {
        if (b == null) {
            return false;
        }
        for (byte c : b) {
            // Bytes are signed, so 0x80 and above are negative and fail the first test.
            if (c < 0x20 || c > 0x7e) {
                return false;
            }
        }
        return true;
    }
}
