package com.tuya.sdk.bluemesh.mesh.utils;

/**
 * Conversions between mesh addresses, hex strings and ASCII bytes.
 */
public class ByteUtils {

    /** A hex node id ("1a") as a number; bad input gives 0. */
    public static int hexToInt(String hex) {
        try {
            return Integer.parseInt(hex, 16);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A mesh address as a hex node id in whole bytes (5 gives "05", 0x105 gives "0105"), as
     * RawParser names the node of a notification.
     */
    public static String intToHex(int value) {
        String hex = Integer.toHexString(value);
        return hex.length() % 2 == 1 ? "0" + hex : hex;
    }

    public static String byteToAsciiString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return new String(bytes, java.nio.charset.StandardCharsets.US_ASCII);
    }
}
