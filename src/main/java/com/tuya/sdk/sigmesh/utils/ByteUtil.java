package com.tuya.sdk.sigmesh.utils;

import com.tuya.sdk.sigmesh.util.ByteHelper;

/**
 * Node addresses as two bytes.
 */
public class ByteUtil {

    /**
     * Byte order and range are those of ByteHelper.intToByte2.
     */
    public static byte[] intToByte2(int value) {
        return ByteHelper.intToByte2(value);
    }
}
