package com.tuya.sdk.sigmesh.util;

/**
 * Mesh addresses as the two big-endian bytes that messages carry.
 */
public class AddressUtils {

    public static byte[] getUnicastAddressBytes(int address) {
        return new byte[]{(byte) ((address >> 8) & 0xFF), (byte) (address & 0xFF)};
    }

    /** A node or group id in hex, as the cloud gives it ("01a2"). */
    public static byte[] getUnicastAddressBytes(String address) {
        return getUnicastAddressBytes(Integer.parseInt(address, 16));
    }
}
