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

    /** A mesh address as a four-digit hex node id. */
    public static String intToHex(int value) {
        return String.format("%04x", value & 0xFFFF);
    }

    public static String byteToAsciiString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return new String(bytes, java.nio.charset.StandardCharsets.US_ASCII);
    }
}
