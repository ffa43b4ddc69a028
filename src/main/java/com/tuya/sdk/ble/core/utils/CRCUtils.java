package com.tuya.sdk.ble.core.utils;

import com.tuya.sdk.bluetooth.Crc16;

public class CRCUtils {
    /**
     * CRC-16 of the frame, two bytes big-endian.
     */
    public static byte[] getCRC16(byte[] b) {
        return Crc16.crc16(b);
    }
}
