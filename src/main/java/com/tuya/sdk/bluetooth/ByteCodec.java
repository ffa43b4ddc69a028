package com.tuya.sdk.bluetooth;

import java.nio.charset.StandardCharsets;

/**
 * Text, hex and big-endian integers as this version's frames carry them; encode gives the two
 * bytes of a 16-bit value (a time zone in hundredths of hours).
 */
public class ByteCodec {

    /**
     * Reads the first four bytes big-endian. A shorter array throws, and bytes past the fourth are
     * ignored.
     */
    public static int bytesToInt(byte[] b) {
        return ByteUtils2.bytesToInt32BE(b, 0);
    }

    public static byte[] intToBytes(int v) {
        return ByteUtil.intToBytes(v);
    }

    public static byte[] intToLegacyBytes(int v) {
        return ByteUtil.intToBytes(v);
    }

    public static byte[] encodeInt(int v) {
        return ByteUtil.intToBytes(v);
    }

    /**
     * Keeps only the low 16 bits, high byte first. +5:30 as 550 gives 02 26, and -500 gives FE 0C
     * in two's complement.
     */
    public static byte[] encode(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    public static byte[] hexToBytes(String hex) {
        return ByteUtils2.hexToBytes(hex);
    }

    public static byte[] decodeHex(String hex) {
        return ByteUtils2.hexToBytes(hex);
    }

    public static byte[] stringToBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String toAsciiString(byte[] b) {
        return new String(b, StandardCharsets.US_ASCII);
    }
}
