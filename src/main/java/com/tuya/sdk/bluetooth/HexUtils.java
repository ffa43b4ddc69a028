/*
 * Formats byte arrays as uppercase hex text prefixed with "(0x)" for logging, and turns a two-byte
 * value into a dotted version string.
 */
package com.tuya.sdk.bluetooth;

public class HexUtils {

    /**
     * Bytes are separated by dashes with no trailing dash; {0x0A, 0xFF} gives "(0x)0A-FF". Null or
     * empty input gives "".
     */
    public static String toHex(byte[] bytes) {

        if (bytes == null || bytes.length == 0)
            return "";

        StringBuilder hexString = new StringBuilder(bytes.length * 3 + 4);
        hexString.append("(0x)");
        int index = 0;
        for (byte bt : bytes) {
            if (index == bytes.length - 1) {
                hexString.append(String.format("%02X", bt));
            } else {
                hexString.append(String.format("%02X-", bt));
            }
            index++;
        }
        return hexString.toString();
    }

    /**
     * Joins all rows into one dash-separated run, then trims the last dash; rows {{0x01}, {0x02,
     * 0x03}} give "(0x)01-02-03".
     */
    public static String toHex(byte[][] data) {

        if (data == null || data.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        sb.append("(0x)");
        for (byte[] bytes : data) {
            for (byte bt : bytes) {
                sb.append(String.format("%02X", bt)).append("-");
            }
        }

        sb.delete(sb.length() - 1, sb.length());

        return sb.toString();
    }

    /**
     * Each byte is read as two 4-bit digits, and a zero high nibble is dropped. For example {0x12,
     * 0x05} gives "12.5" and {0x01, 0x23} gives "1.23". Any length other than 2 gives "".
     */
    public static String toVersion(byte[] data) {
        if (data == null || data.length != 2) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int begin1 = (data[0] >> 4) & 0x0f;
        int end1 = data[0] & 0x0f;
        int begin2 = (data[1] >> 4) & 0x0f;
        int end2 = data[1] & 0x0f;

        if (begin1 > 0) {
            sb.append(begin1);
        }
        sb.append(end1);
        sb.append(".");

        if (begin2 > 0) {
            sb.append(begin2);
        }
        sb.append(end2);
        return sb.toString();
    }
}
