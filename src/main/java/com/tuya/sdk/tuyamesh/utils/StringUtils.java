package com.tuya.sdk.tuyamesh.utils;

import java.nio.charset.StandardCharsets;

/**
 * Mesh names and passwords as the fixed-length, zero-padded byte fields of the classic mesh.
 */
public class StringUtils {

    public static byte[] stringToBytes(String value, int length) {
        byte[] out = new byte[length];
        if (value != null) {
            byte[] b = value.getBytes(StandardCharsets.UTF_8);
            // Longer text is cut at length bytes, which can split a multi-byte character; null
            // leaves all zeros.
            System.arraycopy(b, 0, out, 0, Math.min(b.length, length));
        }
        return out;
    }

    /** The bytes up to the first zero as text. */
    public static String bytesToString(byte[] bytes) {
        int end = 0;
        // With no zero byte, the whole array is text.
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }
}
