package com.tuya.sdk.bluetooth;

/**
 * Fills dest from the start of src, as far as the shorter of the two reaches.
 */
public class ByteCopyUtils {
    public static void copy(byte[] src, byte[] dest) {
        // Bytes of dest past src's length are left as they were.
        System.arraycopy(src, 0, dest, 0, Math.min(src.length, dest.length));
    }
}
