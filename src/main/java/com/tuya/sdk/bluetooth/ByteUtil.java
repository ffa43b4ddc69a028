package com.tuya.sdk.bluetooth;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Byte helpers of this version's frames under its own names: join (concat, combine, concatAll),
 * cut (subBytes and sliceBytes take a length, copyRange an end index), text, hex and big-endian
 * numbers.
 */
public class ByteUtil {

    public static byte[] concat(byte[] a, byte[] b) {
        return ByteUtils2.concatBytes(a, b);
    }

    public static byte[] concat(List<byte[]> list) {
        return ByteUtils2.joinByteArrays(list);
    }

    public static byte[] concatAll(List<byte[]> list) {
        return ByteUtils2.joinByteArrays(list);
    }

    public static byte[] combine(byte[] a, byte[] b) {
        return ByteUtils2.concatBytes(a, b);
    }

    public static byte[] subBytes(byte[] b, int off, int len) {
        // Arrays.copyOfRange pads with zeros when off + len runs past the end. It throws only when
        // off lies outside the array or len is negative.
        return Arrays.copyOfRange(b, off, off + len);
    }

    public static byte[] sliceBytes(byte[] b, int off, int len) {
        return subBytes(b, off, len);
    }

    public static byte[] copyRange(byte[] b, int from, int to) {
        // The end index is exclusive, so copyRange(b, 2, 5) gives three bytes.
        return Arrays.copyOfRange(b, from, to);
    }

    public static int byteToInt(byte b) {
        // Unsigned, so byte -1 gives 255.
        return b & 0xff;
    }

    public static int shortToUnsigned(short s) {
        return s & 0xffff;
    }

    public static int bytesToInt(byte[] b, int off) {
        return ByteUtils2.bytesToInt32BE(b, off);
    }

    public static long bytesToUnsignedInt(byte[] b) {
        // Masking into a long makes FF FF FF FF read as 4294967295, not -1.
        return ByteUtils2.bytesToInt32BE(b, 0) & 0xffffffffL;
    }

    public static int shortBytesToInt(byte[] b) {
        // Only the first two bytes are read, unsigned, giving 0 to 65535.
        return ByteUtils2.bytesToUint16BE(b);
    }

    public static int twoBytesToInt(byte[] b) {
        return ByteUtils2.bytesToUint16BE(b);
    }

    public static byte[] intToBytes(int v) {
        // intToBytes(0x01020304) gives 01 02 03 04, and -1 gives FF FF FF FF.
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /**
     * One byte: the level as the device takes it.
     */
    public static byte[] versionToBytes(int v) {
        // Only the low 8 bits are kept, so 256 becomes 0.
        return new byte[]{(byte) v};
    }

    public static String bytesToString(byte[] b) {
        // Invalid UTF-8 sequences come out as the replacement character, so the bytes may not
        // survive a round trip.
        return new String(b, StandardCharsets.UTF_8);
    }

    public static String encodeToString(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    public static String convertScanRecord(byte[] b) {
        // One character per byte (ISO-8859-1), so every byte value survives. Unlike bytesToString,
        // null gives null.
        return ByteUtils2.bytesToChars(b);
    }

    public static String encodeScanRecord(byte[] b) {
        return ByteUtils2.bytesToChars(b);
    }

    public static String bytesToHex(byte[] b) {
        return ByteUtils2.bytesToHex(b);
    }

    public static String bytesToHexString(byte[] b) {
        return ByteUtils2.bytesToHex(b);
    }

    public static String encodeToHex(byte[] b) {
        return ByteUtils2.bytesToHex(b);
    }

    public static String toHex(byte[] b) {
        return ByteUtils2.bytesToHex(b);
    }

    public static String toHexString(byte[] b) {
        return ByteUtils2.bytesToHex(b);
    }

    public static String formatHex(byte[] b) {
        return ByteUtils2.bytesToHex(b);
    }

    public static byte[] hexToBytes(String hex) {
        return ByteUtils2.hexToBytes(hex);
    }

    public static byte[] hexStringToBytes(String hex) {
        return ByteUtils2.hexToBytes(hex);
    }

    /**
     * The unsigned CRC value, 0 to 2^32 - 1, in a long.
     */
    public static long crc32(byte[] b) {
        CRC32 crc = new CRC32();
        crc.update(b);
        return crc.getValue();
    }
}
