/*
 * Converts between strings and US-ASCII bytes; the other names each call decode, encode or
 * isValid.
 */
package com.tuya.sdk.bluetooth;

import java.nio.charset.StandardCharsets;

/**
 * ASCII text in this version's frames; isValid and isPrintable tell whether every byte is a
 * printable character.
 */
public class AsciiCodec {

    public static String decode(byte[] b) {
        return new String(b, StandardCharsets.US_ASCII);
    }

    public static String bytesToString(byte[] b) {
        return decode(b);
    }

    public static byte[] encode(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] toAsciiBytes(String s) {
        return encode(s);
    }

    public static byte[] stringToBytes(String s) {
        return encode(s);
    }

    public static boolean isValid(byte[] b) {
        // Null and empty arrays are not valid. Bytes 0x80 and up are negative in Java, so the c <
        // 0x20 test rejects them along with control characters; 0x7f fails the upper bound.
        if (b == null || b.length == 0) {
            return false;
        }
        for (byte c : b) {
            if (c < 0x20 || c > 0x7e) {
                return false;
            }
        }
        return true;
    }

    public static boolean isPrintable(byte[] b) {
        return isValid(b);
    }
}
