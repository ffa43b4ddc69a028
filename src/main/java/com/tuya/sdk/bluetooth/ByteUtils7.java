package com.tuya.sdk.bluetooth;

import java.util.List;

/**
 * Byte conversions of the SIG-mesh commands: hex text, big-endian numbers, slices and the mesh
 * beacon of an advertisement.
 */
public class ByteUtils7 {

    private static final int AD_TYPE_MESH_BEACON = 0x2B;

    public static String toHexString(byte[] bytes, boolean add0x) {
        if (bytes == null) {
            return "";
        }
        // The prefix is written once, before any bytes, and is also returned for an empty array.
        StringBuilder sb = new StringBuilder(add0x ? "0x" : "");
        for (byte b : bytes) {
            // Upper-case digits, unlike ByteUtils2.bytesToHex: 0x0A gives "0A".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static String bytesToHex(byte[] bytes, boolean add0x) {
        return toHexString(bytes, add0x);
    }

    public static String bytesToHexString(byte[] bytes, boolean add0x) {
        return toHexString(bytes, add0x);
    }

    /** A mesh address (two bytes) as hex text. */
    public static String toAddressBytes(byte[] address, boolean add0x) {
        return toHexString(address, add0x);
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // An odd length drops the last character, and "FF" wraps to -1.
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static byte[] stringToBytes(String hex) {
        return hexToBytes(hex);
    }

    /** Big-endian bytes as an unsigned number. */
    public static int bytesToInt(byte[] bytes) {
        // Empty gives 0. Four bytes with the top bit set give a negative int, and more than four
        // shift the first bytes out.
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /** A number as four big-endian bytes. */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] out = new byte[first.length + second.length];
        System.arraycopy(first, 0, out, 0, first.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    /** At most length bytes from offset, fewer at the end of the data. */
    public static byte[] slice(byte[] data, int offset, int length) {
        // Clamped, so an offset at or past the end gives an empty array. A negative offset still
        // throws in arraycopy.
        int size = Math.max(0, Math.min(length, data.length - offset));
        byte[] out = new byte[size];
        System.arraycopy(data, offset, out, 0, size);
        return out;
    }

    public static byte[][] toArray(List<byte[]> list) {
        return list.toArray(new byte[0][]);
    }

    /** The data of the advertisement's Mesh Beacon AD structure (type 0x2B), or null. */
    public static byte[] parseMeshBeacon(byte[] scanRecord) {
        int i = 0;
        // Each AD structure is a length byte, then a type byte, then data. A zero length byte ends
        // the search.
        while (scanRecord != null && i < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xFF;
            // A structure that would run past the record stops the search, which also keeps i + 1
            // in range.
            if (i + length >= scanRecord.length) {
                break;
            }
            if ((scanRecord[i + 1] & 0xFF) == AD_TYPE_MESH_BEACON) {
                // The length counts the type byte. For 03 2B AA BB the data is AA BB.
                return slice(scanRecord, i + 2, length - 1);
            }
            // Skips the length byte plus the length it gives.
            i += length + 1;
        }
        return null;
    }
}
