/*
 * Static builders for short fixed byte arrays: two three-byte prefixes that differ only in their
 * first byte, and two-byte commands that pair a fixed lead byte with a caller code.
 */
package com.tuya.sdk.bluetooth;

public class BleCommandBytes {

    public static byte[] getPrefixZero() {
        return new byte[]{0, 84, 89};
    }

    public static byte[] getPrefixNine() {
        return new byte[]{9, 84, 89};
    }

    /**
     * The cast keeps only the low eight bits of code, so 255 becomes -1 and 256 becomes 0.
     */
    public static byte[] buildCommandSix(int code) {
        return new byte[]{6, (byte) code};
    }

    public static byte[] buildCommandEight(int code) {
        return new byte[]{8, (byte) code};
    }
}
