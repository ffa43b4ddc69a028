/*
 * Static byte-array helpers: reversal into a new array or in place over a range, element-wise
 * equality, decimal and hex rendering, charset decoding, and hex parsing. MeshUtils uses the
 * in-place reversal, equality and hex output.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Formatter;

/**
 * 字节工具类
 */
public final class ByteUtils8 {

    /**
     * 转置数组
     */
    public static byte[] reverse(byte[] array) {
        // Null gives null. Otherwise a new array is returned and the input is left unchanged, so
        // {1, 2, 3} gives {3, 2, 1}.
        if (array == null) {
            return null;
        }

        int i = 0;
        byte[] out = new byte[array.length];
        for (int j = array.length - 1; j >= 0; j--, i++) {
            out[j] = array[i];
        }

        return out;
    }

    /**
     * Swaps in place between inclusive indices and returns the same array. For example, from 1 to
     * 3 turns {0, 1, 2, 3, 4} into {0, 3, 2, 1, 4}, and from >= to leaves the array unchanged.
     */
    public static byte[] reverseInRange(byte[] array, int from, int to) {
        byte temp;
        while (from < to) {
            temp = array[to];
            array[to] = array[from];
            array[from] = temp;
            from++;
            to--;
        }
        return array;
    }

    /**
     * 对比数组
     */
    public static boolean bytesEqual(byte[] array1, byte[] array2) {
        // Catches the same reference and the case where both are null.
        if (array1 == array2) {
            return true;
        }
        if (array1 == null || array2 == null || array1.length != array2.length) {
            return false;
        }
        for (int i = 0; i < array1.length; i++) {
            if (array1[i] != array2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 数组转字符串
     */
    public static String toArrayString(byte[] array) {
        if (array == null) {
            return "null";
        }

        if (array.length == 0) {
            return "[]";
        }

        // The capacity is only a size hint; the builder grows if needed.
        final StringBuilder buf = new StringBuilder(array.length * 6);
        buf.append('[');
        buf.append(array[0]);
        for (int i = 1; i < array.length; i++) {
            buf.append(", ");
            buf.append(array[i]);
        }
        buf.append(']');
        return buf.toString();
    }

    public static String decodeString(byte[] bytes, String charsetName) throws UnsupportedEncodingException {
        return new String(bytes, charsetName);
    }

    /**
     * Each byte becomes two uppercase hex digits, so {0x0A, 0xFF} with ":" gives "0A:FF". A null
     * or empty separator joins the digits with no gap, and null or empty input gives "".
     */
    public static String toHexString(byte[] bytes, String separator) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        Formatter formatter = new Formatter(builder);
        formatter.format("%02X", bytes[0]);
        for (int i = 1; i < bytes.length; i++) {
            if (!TextUtils.isEmpty(separator)) {
                builder.append(separator);
            }
            formatter.format("%02X", bytes[i]);
        }
        formatter.flush();
        formatter.close();
        return builder.toString();
    }


    /**
     * Each pair of characters is parsed as base 16, so "0aFF" gives {10, -1}. With an odd length
     * the last character is ignored, and non-hex text throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hexString) {
        byte[] result = new byte[hexString.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

}
