package com.tuya.smart.android.common.utils;

/**
 * Standard Base64 (RFC 4648, with padding) of bytes, as bytes.
 */
public class Base64 {
    /**
     * Null data throws; for example, bytes 4d 61 encode to "TWE=".
     */
    public static byte[] encodeBase64(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}
