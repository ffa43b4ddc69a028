/*
 * Converts between byte arrays and text with two hex digits per byte. The short-named methods
 * delegate to the long ones, and null input gives null.
 */
package com.tuya.smart.android.common.utils;

/**
 * Bytes as lower-case hex text and back.
 */
public class HexUtil {

    public static String bytesToHexString(byte[] b) {
        if (b == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Masking with 0xf drops the sign bits, so byte -1 gives "ff" instead of a negative
            // digit.
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    public static String bytesToHex(byte[] b) {
        return bytesToHexString(b);
    }

    public static byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        // An odd length drops the last digit, so "abc" gives one byte, 0xab. A non-hex pair throws
        // NumberFormatException.
        byte[] r = new byte[hex.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }

    public static byte[] hexToBytes(String hex) {
        return hexStringToBytes(hex);
    }

    public static boolean checkHexString(String s) {
        // The empty string passes this check.
        return s != null && s.matches("[0-9a-fA-F]*");
    }
}
