/*
 * Computes the CRC32 of a byte array as a Java int.
 */
package com.tuya.sdk.ble.core.utils;

import java.util.zip.CRC32;

public class CRC32Utils {
    public static int getCrc(byte[] b) {
        CRC32 crc = new CRC32();
        crc.update(b);
        // The cast keeps all 32 bits, so CRCs of 0x80000000 and above come out negative.
        return (int) crc.getValue();
    }
}
