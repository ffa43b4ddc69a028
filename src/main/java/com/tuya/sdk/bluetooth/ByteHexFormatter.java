/*
 * Formats bytes as dash-separated uppercase hex behind a "(0x)" prefix for logging, and turns a
 * two-byte value into a dotted version string. The methods are static and independent of one
 * another.
 */
package com.tuya.sdk.bluetooth;

/**公共无状态的工具类*/
public class ByteHexFormatter {

    /**
     * 将byte数组转化为十六进制字符串便于打印查看
     */
    public static String toHexString(byte[] data){

        if(data == null || data.length == 0){
            return "";
        }

        // Each byte needs two digits and a dash, and the "(0x)" prefix takes four more characters.
        StringBuilder stringBuilder = new StringBuilder(data.length * 3 + 4);

        stringBuilder.append("(0x)");

        int size = data.length;

        for(int i = 0; i < size; ++i){

            // The last byte gets no trailing dash, so {0x0A, 0xFF} gives "(0x)0A-FF".
            if(i == size - 1){
                stringBuilder.append(String.format("%02X", data[i]));
            }else {
                stringBuilder.append(String.format("%02X-", data[i]));
            }

        }

        return stringBuilder.toString();
    }

    /**将byte二维数组转化为十六进制字符串便于打印查看*/
    public static String toHexString(byte[][] datas){

        if(datas == null || datas.length == 0){
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("(0x)");

        for(byte[] bytes : datas){
            for(byte b : bytes){
                stringBuilder.append(String.format("%02X-", b));
            }
        }

        // Every byte across all inner arrays was written with a trailing dash, so the last
        // character is removed.
        stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());

        return stringBuilder.toString();

    }

    /**根据byte[2]解析出版本字符串, 形如 1.11*/
    public static String parseVersion(byte[] bytes){

        if(bytes == null || bytes.length != 2){
            return "";
        }else {
            StringBuilder stringBuilder = new StringBuilder();

            // Each byte holds two nibbles, and a high nibble is printed only when it is non-zero.
            // {0x01, 0x0B} gives "1.11" and {0x12, 0x03} gives "12.3".
            int high1 = (bytes[0] >> 4) & 0xF;
            int low1 = bytes[0] & 0xF;

            int high2 = (bytes[1] >> 4) & 0xF;
            int low2 = bytes[1] & 0xF;

            if(high1 > 0){
                stringBuilder.append(high1);
            }

            stringBuilder.append(low1);
            stringBuilder.append('.');

            if(high2 > 0){
                stringBuilder.append(high2);
            }
            stringBuilder.append(low2);

            return stringBuilder.toString();
        }

    }
}
