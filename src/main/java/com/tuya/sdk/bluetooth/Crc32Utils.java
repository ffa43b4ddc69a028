package com.tuya.sdk.bluetooth;

import java.util.zip.CRC32;

public class Crc32Utils {
    /**
     * CRC32 of the data, as the int with the same bits.
     */
    public static int crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // Values above 0x7FFFFFFF come out negative; mask with 0xFFFFFFFFL to read them unsigned.
        return (int) crc.getValue();
    }
}
