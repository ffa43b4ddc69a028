package com.tuya.sdk.bluetooth;

import java.nio.charset.StandardCharsets;

/**
 * Byte helpers of the beacon advertising code: big-endian unsigned reads, hex and UTF-8.
 */
public class ByteUtil2 {

    /**
     * Reads len bytes from off as a big-endian unsigned number.
     */
    public static long readUnsignedInt(byte[] b, int off, int len) {
        // len 0 gives 0. At len 8 a set top bit makes the result negative, and above 8 the first
        // bytes are shifted out.
        long v = 0;
        for (int i = off; i < off + len; i++) {
            v = (v << 8) | (b[i] & 0xff);
        }
        return v;
    }

    public static long bytesToLong(byte[] b, int off, int len) {
        return readUnsignedInt(b, off, len);
    }

    public static String bytesToHex(byte[] b) {
        return ByteUtil.bytesToHex(b);
    }

    public static String toHex(byte[] b) {
        return ByteUtil.bytesToHex(b);
    }

    /**
     * Hex text; 16 bytes are written in the 8-4-4-4-12 form of a UUID.
     */
    public static String toHexString(byte[] b) {
        String hex = ByteUtil.bytesToHex(b);
        // Any other length, 0 included, comes back as plain hex.
        if (b.length != 16) {
            return hex;
        }
        // The 32 hex digits are cut after 8, 12, 16 and 20 characters.
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    public static byte[] hexToBytes(String hex) {
        return ByteUtil.hexToBytes(hex);
    }

    public static byte[] stringToBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
