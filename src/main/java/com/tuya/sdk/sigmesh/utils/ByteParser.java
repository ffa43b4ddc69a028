/*
 * Static helpers that turn a byte array, or every row of a two-dimensional byte array, into one
 * string by formatting each byte in order; the private constructor keeps the class to static use.
 */
package com.tuya.sdk.sigmesh.utils;

public class ByteParser {

    private ByteParser() {}

    /**
     * 将字节数组转换为字符串
     *
     * @param bytes 字节数组
     * @return String
     */
    public static String bytesToString(byte[] bytes) {
        // Null and empty input both give an empty string before any formatting happens.
        if (bytes == null || bytes.length == 0) return "";

        StringBuilder stringBuilder = new StringBuilder(bytes.length * 3 + 4);
        stringBuilder.append("");
        int theLastIndex = bytes.length - 1;
        for (int j = 0; j < bytes.length; j++) {
            if (j == theLastIndex) {
                stringBuilder.append(String.format("", bytes[j]));
            } else {
                stringBuilder.append(String.format("", bytes[j]));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 将二维字节数组转换为字符串，并去掉最后一个字符
     *
     * @param bytes 二维字节数组
     * @return String
     */
    public static String bytesToString(byte[][] bytes) {
        if (bytes == null || bytes.length == 0) return "";

        StringBuilder sb = new StringBuilder();
        sb.append("");

        for (byte[] aByte : bytes) {
            // Rows are read in order and flattened into one sequence; a null row throws
            // NullPointerException.
            for (byte aByte1 : aByte) {
                sb.append(String.format("", aByte1));
            }
        }
        int index = sb.length() - 1;
        sb.delete(index, sb.length());
        return sb.toString();
    }
}
