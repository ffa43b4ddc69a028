/*
 * Reads big-endian integers from reply bytes.
 */
package com.tuya.sdk.ble.core.utils;

public class BLEDataConvert {
    /**
     * Big-endian signed integer of up to four bytes.
     */
    public static int byteArray2Int(byte[] b) {
        int v = 0;
        for (byte x : b) {
            v = v << 8 | (x & 0xff);
        }
        // Arrays shorter than four bytes are sign-extended from their top byte: {0xFF, 0xFE} gives
        // 0xFFFE, which shifted left 16 and then arithmetically right 16 is -2. An empty array
        // gives 0.
        return b.length < 4 && b.length > 0 ? v << (32 - 8 * b.length) >> (32 - 8 * b.length) : v;
    }

    public static int byteToInt2(byte[] b) {
        return (b[0] & 0xff) << 8 | (b[1] & 0xff);
    }
}
