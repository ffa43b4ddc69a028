package com.tuya.sdk.sigmesh.util;

/**
 * Conversions the SIG-mesh messages use: hex keys, key indexes and big-endian numbers.
 */
public class SigMeshUtil {

    /** A hex key or address ("63964771...") as bytes; null or empty gives an empty array. */
    public static byte[] toByteArray(String hex) {
        if (hex == null || hex.isEmpty()) {
            return new byte[0];
        }
        return ByteHelper.hexStringToBytes(hex);
    }

    public static String bytesToHex(byte[] bytes, boolean add0x) {
        String hex = ByteHelper.bytesToHexString(bytes).toUpperCase();
        return add0x ? "0x" + hex : hex;
    }

    public static int byte2ToInt(byte[] bytes) {
        return ByteHelper.byte2ToInt(bytes);
    }

    public static byte[] intToByteArray(int value) {
        return ByteHelper.intToByte4(value);
    }

    /** A 12-bit key index in the two bytes the config messages pack key indexes into. */
    public static byte[] addKeyIndexPadding(int keyIndex) {
        return new byte[]{(byte) (keyIndex & 0xFF), (byte) ((keyIndex >> 8) & 0x0F)};
    }
}
