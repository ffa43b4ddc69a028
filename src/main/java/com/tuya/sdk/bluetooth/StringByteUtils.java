/*
 * Converts between strings and bytes in the platform default charset, with optional padding or
 * truncation to a fixed length.
 */
package com.tuya.sdk.bluetooth;

import java.nio.charset.Charset;

public final class StringByteUtils {
    /**
     * For a positive length the result is exactly that long: "abc" with 5 gives a, b, c, 0, 0, and
     * with 2 gives a, b. A length of 0 or less returns the bytes unchanged.
     */
    public static byte[] toBytesFixed(String input, int length) {
        if(length <= 0)return input.getBytes(Charset.defaultCharset());
        byte[] buffer = new byte[length];
        byte[] temp = input.getBytes(Charset.defaultCharset());
        if(temp.length <= length) {
            System.arraycopy(temp, 0, buffer, 0, temp.length);
        } else {
            System.arraycopy(temp, 0, buffer, 0, length);
        }
        return buffer;
    }

    public static byte[] toBytes(String input) {
        return toBytesFixed(input, 0);
    }

    /**
     * trim() also strips the zero padding that toBytesFixed adds, because it removes characters up
     * to and including space; null or empty input gives null.
     */
    public static String bytesToString(byte[] input) {
        if (input != null && input.length > 0) {
            return new String(input, Charset.defaultCharset()).trim();
        } else {
            return null;
        }
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
