/*
 * Static helpers for reversing, comparing, printing and hex-converting byte arrays.
 */
package com.tuya.sdk.bluetooth;

import java.io.UnsupportedEncodingException;
import java.util.Formatter;

public final class ByteArrayUtils {

    /**
     * Returns a new reversed copy and leaves the input untouched; e.g. {1, 2, 3} gives {3, 2, 1},
     * and null gives null.
     */
    public static byte[] reverse(byte[] value) {
        if (value == null) {
            return null;
        }
        byte[] result = new byte[value.length];
        int ix = 0;
        int itr = result.length - 1;
        while (itr >= 0) {
            result[itr--] = value[ix++];
        }
        return result;
    }

    /**
     * Reverses in place between start and end, both inclusive, and returns the same array; e.g.
     * {1, 2, 3, 4} with 1 and 3 becomes {1, 4, 3, 2}. When start < end, both indices must lie
     * within the array or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static byte[] reverseRange(byte[] source, final int start, final int end) {
        for (int idx = start, jdx = end; idx < jdx; idx++, jdx--) {
            byte temp = source[jdx];
            source[jdx] = source[idx];
            source[idx] = temp;
        }
        return source;
    }

    public static boolean equals(byte[] left, byte[] right) {
        if (left == right) return true;
        if (left == null || right == null || left.length != right.length) return false;
        for (int i = 0; i < left.length; i++) {
            if (left[i] != right[i]) return false;
        }
        return true;
    }

    public static String toArrayString(byte[] source) {
        if (source == null) return "null";
        if (source.length == 0) return "[]";
        StringBuilder buffer = new StringBuilder(source.length * 6);
        buffer.append('[');
        buffer.append(source[0]);
        for (int i = 1; i < source.length; i++) {
            buffer.append(", ").append(source[i]);
        }
        buffer.append(']');
        return buffer.toString();
    }

    public static String toStringWithCharset(byte[] source, String charset) throws UnsupportedEncodingException {
        return new String(source, charset);
    }

    /**
     * Formats each byte as two upper-case hex digits, with negative bytes shown unsigned, so
     * {0x0A, -1} with divider ":" gives "0A:FF". A null or blank divider joins the digits with
     * nothing, and a null or empty array gives an empty string.
     */
    public static String toHexString(byte[] value, String divider) {
        if (value != null && value.length > 0) {
            StringBuilder sb = new StringBuilder();
            Formatter formatter = new Formatter(sb);
            formatter.format("%02X", value[0]);
            for (int i = 1; i < value.length; i++) {
                if (!StringByteUtils.isBlank(divider)) {
                    sb.append(divider);
                }
                formatter.format("%02X", value[i]);
            }
            formatter.flush();
            formatter.close();
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Reads two hex characters per byte, so "0AFF" gives {10, -1}; an odd trailing character is
     * ignored, and a pair that is not hex throws NumberFormatException.
     */
    public static byte[] hexToBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for(int i = 0; i < bytes.length; i++){
            bytes[i] = (byte)Integer.parseInt(str.substring(2*i,2*i+2), 16);
        }
        return bytes;
    }
}
