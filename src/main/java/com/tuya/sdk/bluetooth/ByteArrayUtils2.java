package com.tuya.sdk.bluetooth;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ByteArrayUtils2 {
    public static String bytesToHex(byte[] b) {
        return ByteUtils2.bytesToHex(b);
    }

    public static String bytesToUtf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    public static int bytesToInt32BE(byte[] b, int off) {
        return ByteUtils2.bytesToInt32BE(b, off);
    }

    public static int bytesToInt32LE(byte[] b, int off) {
        // Least significant byte first: 01 02 00 00 at off gives 0x0201 = 513. Needs four bytes
        // from off.
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    public static int bytesToUint16LE(byte[] b) {
        // Reads only b[0] and b[1]. ff ff gives 65535, never a negative value.
        return (b[0] & 0xff) | (b[1] & 0xff) << 8;
    }

    public static byte[] int32ToBytesBE(int v) {
        // Most significant byte first: 1 gives 00 00 00 01.
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    public static byte[] dropFirstBytes(byte[] b, int count) {
        // A count above the length gives an empty array instead of throwing.
        return Arrays.copyOfRange(b, Math.min(count, b.length), b.length);
    }
}
