/*
 * Converts byte arrays to and from text and integers. This covers char-cast strings, a
 * printable-ASCII check, hex dumps, UTF-8 encoding and decoding, hex encoding and parsing, a
 * two-byte address formatter, ASCII decimal conversion, and big- and little-endian int packing.
 * Every method is static and keeps no state. The two hex tables differ in case: bytesToHex writes
 * lowercase, while toHexDump and formatAddress write uppercase.
 */
package com.tuya.sdk.bluetooth;

import java.math.BigInteger;
import java.nio.charset.Charset;

public class ByteUtils {

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    //to change byte[] into String
    public static String bytesToString(byte[] byt){
        StringBuffer s = new StringBuffer();
        char[] b = new char[byt.length];
        // Each signed byte widens to a char, so 0x41 becomes 'A' but 0x80 becomes U+FF80 rather
        // than U+0080.
        for (int i = 0; i < byt.length; i++) {
            b[i] = (char) byt[i];
        }
        s.append(b);
        return s.toString();
    }
    //to change String into byte[]
    public static byte[] stringToBytes(String str){
        byte[] b = new byte[str.length()];
        for (int i = 0; i < b.length; i++) {
            // Keeps only the low 8 bits of each char, so chars above U+00FF lose their high byte.
            b[i] = (byte) str.charAt(i);
        }
        return b;
    }

    public static void main(String[] args) {
    }

    public static boolean isPrintable(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return false;
        }

        for (byte c : bytes) {
            int i = c & 0xff;
            // Accepts only printable ASCII, from space (0x20) through '~' (0x7E); an empty array
            // counts as not printable.
            if (i < 0x20 || i > 0x7e) {
                return false;
            }
        }

        return true;
    }

    public static String toHexDump(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }

        // Two digits per byte plus a dash between bytes gives 3n-1 chars; for example, {0x0A,
        // 0xFF} becomes "(0x) 0A-FF".
        final char[] chars = new char[bytes.length * 3 - 1];
        for (int i = 0; i < bytes.length; ++i) {
            int value = bytes[i] & 0xff;
            final int baseIndex = i * 3;
            chars[baseIndex] = HEX_DIGITS[value >>> 4];
            chars[baseIndex + 1] = HEX_DIGITS[value & 0xf];
            if (i != bytes.length - 1) {
                chars[baseIndex + 2] = '-';
            }
        }

        return "(0x) " + new String(chars);
    }

    public static byte[] encodeUtf8(String s) {
        return s.getBytes(UTF_8);
    }

    public static String decodeUtf8(byte[] utf8) {
        if (utf8 == null) {
            return null;
        }

        return new String(utf8, UTF_8);
    }

    /**
     * Converts bytes into a hex ASCII byte array (two bytes for each byte)
     */
    public static byte[] bytesToHexAscii(byte[] bytes) {
        byte[] ascii = new byte[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            ascii[i * 2] = hexDigit((bytes[i] >> 4) & 0xF);
            ascii[i * 2 + 1] = hexDigit(bytes[i] & 0xF);
        }
        return ascii;
    }

    /**
     * Maps 0–9 to '0'–'9' and 10–15 to lowercase 'a'–'f'.
     */
    public static byte hexDigit(int value) {
        if (value < 10) {
            return (byte)('0' + value);
        }
        return (byte)('a' + (value - 10));
    }

    public static byte hexValue(char chr) {
        // Looks the char up in an uppercase table, so callers must uppercase first, as
        // hexStringToBytes does.
        return (byte) "0123456789ABCDEF".indexOf(chr);
    }

    public static  byte[] hexStringToBytes(String str) {
        if(str == null || str.equals("")){
            return null;
        }

        str = str.toUpperCase();
        // An odd trailing digit is dropped; for example, "0a1F" gives {0x0A, 0x1F}, and "ABC"
        // gives {0xAB}.
        int len = str.length() / 2;

        char[] ch = str.toCharArray();
        byte[] bt = new byte[len];
        for(int i = 0; i < len; i++) {
            int pos = i * 2;
            bt[i] = (byte) (hexValue(ch[pos]) << 4 | hexValue(ch[pos + 1]));
        }

        return bt;
    }

    /** A mesh address as four hex digits, with a 0x prefix when asked ("0x0010"). */
    public static String formatAddress(byte[] address, boolean add0x) {
        // Reads only the first two bytes, high byte first, so the array must hold at least two.
        String hex = String.format("%04X", ((address[0] & 0xFF) << 8) | (address[1] & 0xFF));
        return add0x ? "0x" + hex : hex;
    }

    public static String bytesToHex(byte[] bytes) {
        return new String(bytesToHexAscii(bytes), UTF_8);
    }

    /**
     * 整数（123456789）转化为ASCII码形式
     */
    public static byte[] intToAsciiBytes(int value){
        String s = String.valueOf(value);//- 将数字转换成字符串
        // The string holds only digits and possibly '-', so any ASCII-compatible default charset
        // gives the same bytes; for example, -12 gives {'-', '1', '2'}.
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
            // The shift binds looser than the subtraction, so byte i takes number >> (24 - 8i);
            // for example, 0x01020304 gives {01, 02, 03, 04}.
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
            // BigInteger reads the bytes as signed two's complement and intValue keeps the low 32
            // bits, so {0xFF} gives -1 and a five-byte input keeps only its last four bytes.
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
        // Lowest byte first; for example, 0x01020304 gives {04, 03, 02, 01}.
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
        for (int i = 0; i < data.length && i < 4; i++) {
            //逐个byte相加
            result = (result << 8) + (data[i] & 0xFF);
        }
        return result;
    }
}
