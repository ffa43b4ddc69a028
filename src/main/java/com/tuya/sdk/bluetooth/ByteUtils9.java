/*
 * Static helpers that convert between byte arrays, hex text, strings and integers, and that slice,
 * join, split and reverse arrays. Multi-byte integer helpers come in big-endian (BE) and
 * little-endian (LE) pairs, and the short and int read helpers return 0 instead of throwing when
 * the array is null or too short. The class holds no state apart from the constant hex digit table
 * and the UTF-8 charset.
 */
package com.tuya.sdk.bluetooth;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.List;
import java.util.TimeZone;

/**
 * Utility class for byte operations
 */
public class ByteUtils9 {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Writes two uppercase hex digits per byte with dashes between them, so n bytes need 3n-1
     * characters. For example, {0x0A, 0xFF} becomes "(0x) 0A-FF". Null or empty input gives "".
     */
    public static String toHexDump(byte[] bArr){
        if (bArr == null || bArr.length == 0) {
            return "";
        }
        char[] charArr = new char[(bArr.length* 3)-1];
        for (int i = 0; i < bArr.length; i++) {
            int intValue = bArr[i] & 255;
            char[] cArr = HEX_DIGITS;
            charArr[i*3] = (cArr[intValue >>> 4]);
            charArr[i*3 + 1] = (cArr[intValue & 15]);
            if (i != bArr.length -1){
                charArr[i*3 + 2] = ('-');
            }
        }
        return "(0x) "+new String(charArr);
    }

    /**
     * Accepts only uppercase hex digits and returns -1 for any other character.
     */
    public static byte hexCharToByte(char c) {
        return (byte)"0123456789ABCDEF".indexOf(c);
    }

    /**
     * Gives lowercase hex with no separators and pads single digits with 0, so 0x05 becomes "05".
     * Null or empty input returns null.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder("");
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                String hex = Integer.toHexString(bytes[i] & 0xFF);
                if (hex.length() < 2) {
                    result.append(0);
                }
                result.append(hex);
            }
            return result.toString();
        } else {
            return null;
        }
    }

    /**
     * Upper-cases the text first so that hexCharToByte accepts lowercase digits. The length is
     * halved with integer division, so the last character of odd-length text is ignored.
     */
    public static byte[] hexToBytes(String hexString) {
        if (hexString != null && !hexString.equals("")) {
            hexString = hexString.toUpperCase();
            int length = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            byte[] d = new byte[length];

            for(int i = 0; i < length; ++i) {
                int pos = i * 2;
                d[i] = (byte)(hexCharToByte(hexChars[pos]) << 4 | hexCharToByte(hexChars[pos + 1]));
            }

            return d;
        } else {
            return null;
        }
    }

    /**
     * Each signed byte is widened to a char, so bytes 0x80 to 0xFF become characters U+FF80 to
     * U+FFFF rather than Latin-1 characters.
     */
    public static String bytesToCharString(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = (char) bytes[i];
        }
        buffer.append(chars);
        return buffer.toString();
    }

    /**
     * Keeps only the low 8 bits of each char, which is the reverse of bytesToCharString for ASCII
     * text.
     */
    public static byte[] stringToBytes(String s) {
        byte[] buf = new byte[s.length()];
        for (int i = 0; i < s.length(); ++i)
            buf[i] = (byte) s.charAt(i);

        return buf;
    }

    public static String bytesToUtf8String(byte[] utf8Buf) {
        if (utf8Buf == null) {
            return null;
        }
        return new String(utf8Buf, UTF_8);
    }

    public static byte[] stringToUtf8Bytes(String s) {
        return s.getBytes(UTF_8);
    }


    /**
     * Reads the bytes as a signed big-endian two's-complement number and keeps its low 32 bits.
     * Null gives 0, while an empty array makes BigInteger throw NumberFormatException.
     */
    public static int bytesToIntBigInteger(byte[] bts) {
        if (bts == null) {
            return 0;
        }
        return new BigInteger(bts).intValue();
    }


    /**
     * Unsigned result from 0 to 65535. For example, {0x12, 0x34} gives 0x1234.
     */
    public static int bytesToShortBE(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            return 0;
        }
        int high = (bytes[0] & 0xff) << 8;
        int low = bytes[1] & 0xff;
        return high | low;
    }

    /**
     * Reads 4 bytes starting at index. A result with the top bit set is negative.
     */
    public static int bytesToIntBE(byte[] bytes, int index) {
        if (bytes == null || bytes.length < index + 4) {
            return 0;
        }
        int b0 = (bytes[index] & 0xff) << 24;
        int b1 = (bytes[index+1] & 0xff) << 16;
        int b2 = (bytes[index+2] & 0xff) << 8;
        int b3 = bytes[index+3] & 0xff;
        return b0 | b1 | b2 | b3;
    }


    /**
     * For example, {0x34, 0x12} gives 0x1234.
     */
    public static int bytesToShortLE(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            return 0;
        }
        int low = (bytes[0] & 0xff);      // 低位
        int high = (bytes[1] & 0xff) << 8; // 高位左移8位
        return high | low;
    }

    public static int bytesToIntLE(byte[] bytes, int index) {
        if (bytes == null || bytes.length < index + 4) {
            return 0;
        }

        int b0 = bytes[index] & 0xff;               // 最低位
        int b1 = (bytes[index + 1] & 0xff) << 8;    // 低8位
        int b2 = (bytes[index + 2] & 0xff) << 16;   // 中低8位
        int b3 = (bytes[index + 3] & 0xff) << 24;   // 最高8位

        return b0 | b1 | b2 | b3;
    }

    /**
     * Only the low 16 bits of value are kept.
     */
    public static byte[] shortToBytesBE(int value) {
        byte[] bytes = new byte[2];
        bytes[1] = (byte) (value & 0xff);
        bytes[0] = (byte) ((value >> 8) & 0xff);
        return bytes;
    }

    public static byte[] intToBytesBE(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) ((value >> 24) & 0xff);
        bytes[1] = (byte) ((value >> 16) & 0xff);
        bytes[2] = (byte) ((value >> 8) & 0xff);
        bytes[3] = (byte) (value & 0xff);
        return bytes;
    }

    public static byte[] shortToBytesLE(int value) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) (value & 0xff);
        bytes[1] = (byte) ((value >> 8) & 0xff);
        return bytes;
    }

    public static byte[] intToBytesLE(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value & 0xff);           // 最低位
        bytes[1] = (byte) ((value >> 8) & 0xff);    // 低8位
        bytes[2] = (byte) ((value >> 16) & 0xff);   // 中低8位
        bytes[3] = (byte) ((value >> 24) & 0xff);   // 最高8位
        return bytes;
    }



    public static byte[] concat(byte[] begin, byte[] end) {
        byte[] ret = new byte[begin.length + end.length];
        System.arraycopy(begin, 0, ret, 0, begin.length);
        System.arraycopy(end, 0, ret, begin.length, end.length);
        return ret;
    }

    public static byte[] concatAll(List<byte[]> byteDatas) {
        if (byteDatas == null) {
            return null;
        }
        int totalLen = 0;
        for (int i = 0; i < byteDatas.size(); i++) {
            totalLen += byteDatas.get(i).length;
        }
        byte[] data = new byte[totalLen];
        int begin = 0;
        for (int i = 0; i < byteDatas.size(); i++) {
            System.arraycopy(byteDatas.get(i), 0, data, begin, byteDatas.get(i).length);
            begin += byteDatas.get(i).length;
        }
        return data;

    }

    /**
     * Copies from start up to end, exclusive. end is capped at the array length and start is
     * clamped to the range 0 to length. If end is smaller than start after clamping, the array
     * size is negative and an exception is thrown.
     */
    public static byte[] copyClamped(byte[] original, int start, int end) {
        if (original == null) {
            return null;
        }
        int originalLength = end > original.length ? original.length : end;
        start = start > original.length ?  original.length : start;
        start = start <= 0 ? 0 : start;
        byte[] result = new byte[originalLength - start];
        System.arraycopy(original, start, result, 0, originalLength - start);
        return result;
    }

    /**
     * Returns at most length bytes from offset. For example, a 10-byte array with offset 8 and
     * length 5 gives 2 bytes. An offset past the end gives an empty array.
     */
    public static byte[] copyLimited(byte[] ba, int offset, int length) {
        if (ba == null) {
            return null;
        }
        offset =  offset > ba.length ?  ba.length : offset;
        int outLength = (ba.length - offset) > length ? length : (ba.length - offset);
        byte[] result = new byte[outLength];
        System.arraycopy(ba, offset, result, 0 , result.length);
        return result;
    }

    /**
     * chunkNum works as the size of each chunk, not the number of chunks. For example, 10 bytes
     * with chunkNum 4 give chunks of 4, 4 and 2 bytes. A chunkNum of 0 causes division by zero.
     */
    public static byte[][] splitIntoChunks(byte[] data, int chunkNum) {
        if (data == null) {
            return null;
        }
        int length = data.length / chunkNum + ((data.length % chunkNum) == 0 ? 0 : 1);
        byte[][] data2Send = new byte[length][];
        for (int i = 0, offset = 0, len = data.length; i < data2Send.length; i++, offset += chunkNum) {
            int len2Copy = len > chunkNum ? chunkNum : len;
            data2Send[i] = new byte[len2Copy];
            System.arraycopy(data, offset, data2Send[i], 0, len2Copy);
            len -= chunkNum;
        }
        return data2Send;
    }

    public static byte[] reverse(byte[] in) {
        if (in == null) {
            return null;
        }
        byte[] result = new byte[in.length];
        for (int i = 0, j = result.length; --j >= 0; i++) {
            result[j] = in[i];
        }
        return result;
    }

    /**
     * Copies from startIndex to the end of the array. Null data throws.
     */
    public static byte[] copyFrom(byte[] data, int startIndex) {
        return copyRange(data, startIndex, data.length - startIndex);
    }
    
    /**
     * Throws when the range falls outside originalBytes.
     */
    public static byte[] copyRange(byte[] originalBytes, int startPos, int copyLength) {
        byte[] copy = new byte[copyLength];
        System.arraycopy(originalBytes, startPos, copy, 0, copyLength);
        return copy;
    }

    /**
     * Converts the default zone's current offset, daylight saving included, to hours times 100.
     * For example, +5:30 is 19800000 ms, which is 5.5 hours and gives 550.
     */
    public static int getTimeZoneOffset() {
        long now = System.currentTimeMillis();
        TimeZone timeZone = TimeZone.getDefault();
        if (timeZone == null) {
            return 0;
        }
        int offset = timeZone.getOffset(now);
        return (int) (((double)offset /3600000) * 100);
    }
}
