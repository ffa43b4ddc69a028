/*
 * Converts between byte arrays and text over the alphabet 0-9, a-z, A-Z, treating the bytes as one
 * big-endian bit string read six bits per character. toBase62 left-pads the binary form to the
 * full bit length before grouping. fromBase62 expands each character back to six bits, fills the
 * tail with 1 bits up to a byte boundary and cuts bytes off eight bits at a time. The two methods
 * share no state.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class Base62Codec {

    /**
     * 将字节数组转换为Base62编码的字符串
     * <p>
     * 该方法将输入的字节数组转换为由0-9、a-z、A-Z组成的字符串
     * 在编码过程中，如果需要，会对二进制表示进行补零以确保最终结果是字节的整数倍
     *
     * @param data 待编码的字节数组
     * @return Base62编码的字符串表示如果输入为空或长度为0，则返回空字符串
     */
    public static String toBase62(byte[] data) {
        if (data == null || data.length == 0) return "";
        // BigInteger with signum 1 reads the bytes as an unsigned number, but toString(2) drops
        // leading zeros, so {0x01} gives "1".
        String binStr = new BigInteger(1, data).toString(2); // 高位补0
        // The dropped zeros are counted so that the string becomes exactly 8 bits per byte: {0x01}
        // needs 7 and becomes "00000001".
        int prefixZeroLen = data.length * 8 - binStr.length();
        if (prefixZeroLen > 0) {
            StringBuilder padBinStr = new StringBuilder(binStr);
            for (int i = 0; i < prefixZeroLen; i++) {
                padBinStr.insert(0, "0");
            }
            binStr = padBinStr.toString();
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0, length = binStr.length(); i < length; ) {
            int nextLen = i + 6; // 每6位二进制数字一组，转成一个62进制代码
            // Only full six-bit groups are encoded, and leftover bits end the loop, so 3 bytes (24
            // bits) give exactly four characters.
            if (nextLen > length) break;
            int num = Integer.parseInt(binStr.substring(i, nextLen), 2);
            // Group values 0-9 map to digits, 10-35 to a-z and 36-61 to A-Z; 37 gives 'B'.
            if (num < 10) {
                result.append(num);
            } else if (num < 36) {
                result.append((char) (num + 'a' - 10));
            } else if (num < 62) {
                result.append((char) (num + 'A' - 36));
            }
            i = nextLen;
        }
        return result.toString();
    }


    /**
     * 将Base62编码的字符串转换回字节数组
     * <p>
     * 该方法实现了Base62解码的逆过程，将Base62编码的字符串转换回原始字节数组
     * 编码字符串应由0-9、a-z、A-Z组成，解码过程中会将每个字符转换为6位二进制数字，最后拼接成完整的二进制字符串
     * 最终根据每8位二进制数字一组转换为一个字节，形成原始字节数组
     *
     * @param base62 Base62编码的字符串
     * @return 解码后的字节数组如果输入字符串为空，则返回空字节数组
     */
    public static byte[] fromBase62(String base62) {
        // Null and empty input give an empty array, not null.
        if (TextUtils.isEmpty(base62)) return new byte[0];
        StringBuilder binBuilder = new StringBuilder();
        for (int i = 0, length = base62.length(); i < length; i++) {
            char ch = base62.charAt(i);
            // A character outside the three ranges keeps num 0 and decodes as six zero bits.
            int num = 0;
            if (ch >= '0' && ch <= '9') {
                num = ch - '0';
            } else if (ch >= 'a' && ch <= 'z') {
                num = ch - 'a' + 10;
            } else if (ch >= 'A' && ch <= 'Z') {
                num = ch - 'A' + 36;
            }
            String tmp = Integer.toBinaryString(num);
            StringBuilder innerBuilder = new StringBuilder(tmp);
            // toBinaryString has no leading zeros, so each value is left-padded to six bits: 'a'
            // (10) gives "1010" and then "001010".
            for (int j = innerBuilder.length(); j < 6; j++) {
                innerBuilder.insert(0, "0");
            }
            binBuilder.append(innerBuilder.toString());
        }
        // The second modulo turns a needed 8 into 0. For example, two characters give 12 bits, so
        // four 1 bits are appended, making two bytes.
        int addLen = 8 - (binBuilder.toString().length() % 8); // 低位补1
        addLen = addLen % 8;
        for (int i = 0; i < addLen; i++) {
            binBuilder.append("1");
        }
        int len = binBuilder.toString().length();
        List<byte[]> byteList = new ArrayList<>();
        for (int i = 0; i < len; ) {
            int end = i + 8;
            // Each eight-bit slice is 0-255. Its hex form is padded to two digits so that
            // hexToBytes returns exactly one byte, for example 5 becomes "05".
            int num = Integer.parseInt(binBuilder.substring(i, end), 2);
            String hexStr = Integer.toHexString(num);
            if (hexStr.length() % 2 != 0) {
                hexStr = "0" + hexStr;
            }
            byteList.add(ByteUtils3.hexToBytes(hexStr));
            i = end;
        }
        // The one-byte arrays are passed in order to ByteUtils2.joinByteArrays.
        return ByteUtils2.joinByteArrays(byteList);
    }

}
