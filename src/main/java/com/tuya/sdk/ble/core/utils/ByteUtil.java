/*
 * Static helpers with no shared state; each method that returns an array builds a new one.
 * Splitting into packets relies on subByte clamping the last piece to the end of the array.
 */
package com.tuya.sdk.ble.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Byte-array helpers of the BLE frames: join, cut (subByte takes a length, subByteScope an end
 * index), split into packets, unsigned reads.
 */
public class ByteUtil {

    public static byte[] mergeBytes(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * The total length is summed first, so the list is walked twice and the result is allocated
     * once.
     */
    public static byte[] mergeByteList(List<byte[]> list) {
        int len = 0;
        for (byte[] b : list) {
            len += b.length;
        }
        byte[] r = new byte[len];
        int pos = 0;
        for (byte[] b : list) {
            System.arraycopy(b, 0, r, pos, b.length);
            pos += b.length;
        }
        return r;
    }

    /**
     * At most length bytes from start; fewer where the array ends first.
     */
    public static byte[] subByte(byte[] b, int start, int length) {
        // The end is clamped to the array, so subByte of a 10-byte array at 8 with length 5 gives
        // 2 bytes. A start at or past the end gives an empty array instead of throwing.
        int end = Math.min(b.length, start + length);
        return start >= end ? new byte[0] : Arrays.copyOfRange(b, start, end);
    }

    public static byte[] subByteScope(byte[] b, int start, int end) {
        // An end before start gives a negative length and so an empty array.
        return subByte(b, start, end - start);
    }

    public static int getUnsignedByte(byte b) {
        return b & 0xff;
    }

    public static int getUnsignedByte(short s) {
        return s & 0xffff;
    }

    /**
     * Big-endian, low 16 bits.
     */
    public static byte[] int2twoBytes(int v) {
        // Higher bits are dropped: 0x12345 gives {0x23, 0x45}.
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    public static byte[][] byteListToArrays(List<byte[]> list) {
        return list.toArray(new byte[list.size()][]);
    }

    public static byte[][] splitByteByLength(byte[] b, int length) {
        List<byte[]> list = new ArrayList<>();
        // The last piece holds the remainder: 45 bytes at length 20 give pieces of 20, 20 and 5.
        // An empty array gives no pieces, and length must be positive for the loop to end.
        for (int i = 0; i < b.length; i += length) {
            list.add(subByte(b, i, length));
        }
        return byteListToArrays(list);
    }

    public static long crc32(byte[] b) {
        CRC32 crc = new CRC32();
        crc.update(b);
        // getValue is the unsigned 32-bit CRC, so the long result stays non-negative.
        return crc.getValue();
    }

    public static String ascBytesToString(byte[] b) {
        // ISO-8859-1 maps each byte to the char with the same code (0 to 255), so no byte is
        // replaced.
        return b == null ? null : new String(b, StandardCharsets.ISO_8859_1);
    }
}
