package com.tuya.sdk.bluetooth;

import java.math.BigInteger;

public class ByteUtils4 {

    /**
     * 整数（123456789）转化为ASCII码形式
     */
    public static byte[] intToAsciiBytes(int value){
        // String.getBytes uses the platform charset. Digits and '-' are ASCII in common charsets,
        // so 123 gives {0x31,0x32,0x33}.
        String s = String.valueOf(value);//- 将数字转换成字符串
        byte[] bytes = s.getBytes();
        return bytes;
    }

    /**
     * 将ASCII码转换为整数
     */
    public static int asciiBytesToInt(byte[] bytes){
        String s = new String(bytes);
        // Throws NumberFormatException if the bytes are not a decimal int.
        int i = Integer.parseInt(s);
        return i;
    }

    /**
     * int到字节数组的转换
     */
    public static byte[] intToBytesBigEndian(int number) {
        // 高位在前，低位在后
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Shifts 24, 16, 8, 0 put the high byte first: 0x01020304 gives {1,2,3,4}.
            b[i] = (byte) (number >> 24 - i * 8);
        }

        return b;
    }

    /**
     * 大端序，bytes数组转int
     */
    public static int bytesToBigInt(byte[] bytes){
        int i = -1;
        BigInteger bigInteger;
        if(bytes != null && bytes.length != 0) {
            // BigInteger reads the bytes as signed two's complement, and intValue keeps the low 32
            // bits, so {0xFF} gives -1. Null or empty input gives 0.
            bigInteger = new BigInteger(bytes);
            i = bigInteger.intValue();
        }else{
            i = 0;
        }
        return i;
    }

    /**
     * 将整数int转成小端序的4字节byte数组
     * @param n int整数
     * @return data byte[]
     */
    public static byte[] intToBytesLittleEndian(int n){
        byte[] b = new byte[4];
        // The low byte goes first: 0x01020304 gives {4,3,2,1}.
        b[0] = (byte) (n & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        b[2] = (byte) (n >> 16 & 0xff);
        b[3] = (byte) (n >> 24 & 0xff);
        return b;
    }

    /**
     * 把字节数组（最多前4个字节）转换成大端字节序 int 值
     */
    public static int bytesToIntBigEndian(byte[] data) {

        if (null == data || data.length == 0) return 0;
        int result = 0;
        // Only the first 4 bytes are read and treated as unsigned, so {0xFF} gives 255, unlike
        // bytesToBigInt.
        for (int i = 0; i < data.length && i < 4; i++) {
            //逐个byte相加
            result = (result << 8) + (data[i] & 0xFF);
        }
        return result;
    }
}
