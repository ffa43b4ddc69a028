package com.tuya.sdk.bluetooth;

import com.tuya.sdk.ble.core.utils.ByteUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Byte-array helpers of the BLE frames: copy (copyLength takes a length, copyRange an end index),
 * join, hex and big-endian numbers.
 */
public class ByteUtils2 {

    /**
     * Up to len bytes from off, no further than the end (the splitters' last part is what is left,
     * unpadded).
     */
    public static byte[] copyLength(byte[] b, int off, int len) {
        return ByteUtil.subByte(b, off, len);
    }

    public static byte[] copyRange(byte[] b, int from, int to) {
        return Arrays.copyOfRange(b, from, to);
    }

    public static byte[] concatBytes(byte[] a, byte[] b) {
        return ByteUtil.mergeBytes(a, b);
    }

    public static byte[] joinByteArrays(List<byte[]> list) {
        return ByteUtil.mergeByteList(list);
    }

    public static byte[][] listToArray(List<byte[]> list) {
        // The array is sized to the list, in list order.
        return list.toArray(new byte[list.size()][]);
    }

    public static String bytesToHex(byte[] b) {
        if (b == null) {
            // null gives an empty string rather than throwing.
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Lower-case digits, two per byte: 0x0A gives "0a".
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        // An odd length drops the last character, and a pair that is not hex throws
        // NumberFormatException.
        byte[] r = new byte[hex.length() / 2];
        for (int i = 0; i < r.length; i++) {
            // The cast wraps pairs above 7f, so "ff" gives -1.
            r[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }

    /**
     * The bytes as characters, one each (ISO-8859-1).
     */
    public static String bytesToChars(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.ISO_8859_1);
    }

    public static String bytesToUtf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    public static int bytesToUint16BE(byte[] b) {
        // Only the first two bytes are read, unsigned.
        return (b[0] & 0xff) << 8 | (b[1] & 0xff);
    }

    public static int bytesToInt32BE(byte[] b, int off) {
        // Four bytes from off. A first byte of 0x80 or more gives a negative int.
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    public static byte[] shortToBytesBE(int v) {
        // Keeps only the low 16 bits: 0x12345 gives 23 45.
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    public static int unsignedByte(byte b) {
        return b & 0xff;
    }

    public static int unsignedShort(short s) {
        return s & 0xffff;
    }

    public static long crc32(byte[] b) {
        CRC32 crc = new CRC32();
        crc.update(b);
        return crc.getValue();
    }
}
