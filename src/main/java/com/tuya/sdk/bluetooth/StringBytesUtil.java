/*
 * String and byte conversions in the platform default charset, with fixed-length zero padding that
 * bytesToTrimmedString strips again.
 */
package com.tuya.sdk.bluetooth;

import java.nio.charset.Charset;

public final class StringBytesUtil {

    /**
     * A positive length gives exactly that many bytes, zero-padded or cut, so "abc" with 5 becomes
     * 61 62 63 00 00; a cut may split a multi-byte character.
     */
    public static byte[] toFixedBytes(String input, int fixedLength) {
        if (fixedLength <= 0) {
            return input.getBytes(Charset.defaultCharset());
        }

        byte[] result = new byte[fixedLength];
        byte[] inputBytes = input.getBytes(Charset.defaultCharset());
        if (inputBytes.length <= fixedLength) {
            System.arraycopy(inputBytes, 0, result, 0, inputBytes.length);
        } else {
            System.arraycopy(inputBytes, 0, result, 0, fixedLength);
        }

        return result;
    }

    public static byte[] toBytes(String input) {
        return toFixedBytes(input, 0);
    }

    /**
     * Null or empty input gives null; trim also removes the trailing zero bytes that toFixedBytes
     * adds.
     */
    public static String bytesToTrimmedString(byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            String result = new String(bytes, Charset.defaultCharset());
            return result.trim();
        }

        return null;
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
