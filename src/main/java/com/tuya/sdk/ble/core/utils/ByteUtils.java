/*
 * Static byte helpers that mostly forward to ByteUtil, TByteUtil and ASCUtils, adding inline
 * big-endian encoding, little-endian decoding, UTF-8 conversion and lowercase hex.
 */
package com.tuya.sdk.ble.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Byte helpers of the Wi-Fi configuration and channel frames; subByte takes a length, get drops
 * the first bytes, parse renders bytes as hex for logs.
 */
public class ByteUtils {

    public static byte[] subByte(byte[] b, int start, int length) {
        return ByteUtil.subByte(b, start, length);
    }

    public static byte[] get(byte[] b, int start) {
        // The length is b.length - start, so an 8-byte array with start 3 asks for the last 5
        // bytes.
        return ByteUtil.subByte(b, start, b.length - start);
    }

    public static byte[] mergeBytes(byte[] a, byte[] b) {
        return ByteUtil.mergeBytes(a, b);
    }

    public static byte[] mergeByteList(List<byte[]> list) {
        return ByteUtil.mergeByteList(list);
    }

    public static byte[] mergeByteList(Iterable<byte[]> queue) {
        // The items are copied into a list in iteration order so the list merge can be reused.
        List<byte[]> list = new ArrayList<>();
        for (byte[] b : queue) {
            list.add(b);
        }
        return ByteUtil.mergeByteList(list);
    }

    public static String parse(byte[] b) {
        return bytesToHexString(b);
    }

    public static byte[] intToByte2(int v) {
        // Only the low 16 bits survive, high byte first: 70000 (0x11170) gives {0x11, 0x70}.
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    public static byte[] stringToByte(String s) {
        // Null yields an empty array instead of throwing.
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[][] splitByteByLength(byte[] b, int length) {
        return ByteUtil.splitByteByLength(b, length);
    }

    public static byte[] hexStringToBytes(String hex) {
        return TByteUtil.hexStringToBytes(hex);
    }

    public static int byte2ToInt_LE(byte[] b) {
        // The low byte comes first and masking stops sign extension, so {0xff, 0xff} gives 65535,
        // not -1; at least two bytes are required.
        return (b[0] & 0xff) | (b[1] & 0xff) << 8;
    }

    public static String bytesToHexString(byte[] b) {
        if (b == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // Masking makes byte -1 print as "ff" rather than "ffffffff".
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    public static String byteToString(byte[] b) {
        return ASCUtils.byteToString(b);
    }
}
