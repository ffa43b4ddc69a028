package com.tuya.smart.android.common.utils;

/**
 * Byte-array helpers of the LAN requests.
 */
public class ByteUtils {

    /**
     * The arrays one after another, in the order given.
     */
    public static byte[] contact(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, at, part.length);
            at += part.length;
        }
        return result;
    }
}
