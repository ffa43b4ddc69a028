package com.tuya.sdk.tuyamesh.utils;

/**
 * Byte arrays for logs.
 */
public class ArraysUtils {

    /**
     * Null gives ""; {0x0A, 0xFF} with ":" gives "0A:FF", with no separator before the first byte.
     */
    public static String bytesToHexString(byte[] bytes, String separator) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
