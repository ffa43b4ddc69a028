/*
 * Formats raw bytes for display, either as a dash-separated hex dump or as a version string built
 * from the four nibbles of a two-byte value.
 */
package com.tuya.sdk.ble.core.utils;

public class DataParser {

    public static String bytesToString(byte[] data) {
        if (data == null || data.length == 0) return "";

        // Room for two hex digits and a dash per byte, plus the four-character prefix.
        final StringBuilder stringBuilder = new StringBuilder(data.length * 3 + 4);
        stringBuilder.append("(0x)");
        final int length = data.length;
        for (int i = 0; i < length; ++i) {
            // The last byte has no trailing dash, e.g. {0x0A,(byte)0xFF} gives "(0x)0A-FF".
            if (i == length -1) {
                stringBuilder.append(String.format("%02X", data[i]));
            } else {
                stringBuilder.append(String.format("%02X-", data[i]));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 解析制定规则的字节码为字符串
     * eg: [0x12,0x03] -> 12.3
     */
    public static String bytesToVersion(byte[] data) {
        // Any length other than exactly two bytes yields an empty string.
        if (data == null || data.length != 2) return "";

        StringBuilder stringBuilder = new StringBuilder();
        // The 0x0F masks cancel the sign extension from >>, so each value is one nibble from 0 to
        // 15.
        int num1 = (data[0] >> 4) & 0x0F;
        int num2 = data[0] & 0x0F;
        int num3 = (data[1] >> 4) & 0x0F;
        int num4 = data[1] & 0x0F;

        // Only a zero high nibble is omitted, e.g. {0x02,0x15} gives "2.15". A nibble above 9
        // prints as two digits, e.g. 0x0A gives "10".
        if (num1 > 0) stringBuilder.append(num1);
        stringBuilder.append(num2);
        stringBuilder.append(".");
        if (num3 > 0) stringBuilder.append(num3);
        stringBuilder.append(num4);

        return stringBuilder.toString();
    }
}
