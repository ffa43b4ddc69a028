package com.tuya.sdk.bluetooth;

import java.nio.charset.Charset;

/**
 * 字节数据工具类
 */
public class ByteUtils3 {


    /**
     * 将整数转换为两字节的大端字节数组
     * 它返回两个字节的数组，其中较高的字节在前，较低的字节在后
     *
     * @param value 需要转换的整数值
     * @return 两字节的大端字节数组
     */
    public static byte[] toShortBytes(int value) {
        // Only the low 16 bits are kept, e.g. 0x12345 gives {0x23, 0x45}.
        return new byte[]{
                (byte) ((value >> 8) & 0xff),
                (byte) (value & 0xff)
        };
    }

    /**
     * 将整数值转换为2字节的小端字节序数组
     * 只保留整数的低16位
     *
     * @param value 待转换的整数值
     * @return 值的2字节小端字节序数组表示
     */
    public static byte[] toShortBytesLE(int value) {
        return new byte[]{
                (byte) (value & 0xFF),
                (byte) (value >> 8 & 0xFF),
        };
    }

    /**
     * 将字节数组转换为有符号的短整数
     * 此方法用于从字节数组中提取一个16位的有符号短整数
     * 它首先检查输入是否有效，然后通过位操作将两个字节组合成一个短整数，并返回结果
     *
     * @param b 包含两个字节的字节数组
     * @return 提取出的有符号短整数
     */
    public static int bytesToSignedShort(byte[] b) {
        // Null or short input returns 0, which can't be told apart from a real zero.
        if (b == null || b.length < 2)
            return 0;
        // The cast to short sign-extends, so {0xFF, 0xFE} gives -2. bytesToShort gives 65534 for
        // the same bytes.
        return (short) (((b[0] & 0xff) << 8 | (b[1] & 0xff)));
    }

    public static int bytesToShort(byte[] b) {
        if (b == null || b.length < 2)
            return 0;
        int short0 = b[0] & 0xff;
        int short1 = b[1] & 0xff;
        return short0 << 8 | short1;
    }

    /**
     * 将32位整数转换为4字节数组
     * <p>
     * 此方法用于将输入的32位整数转换成一个包含4个字节的数组表示
     * 转换过程中，整数的最高8位被转换为字节数组的第0个元素，
     * 接下来的8位依次被转换为第1、第2和第3个元素
     *
     * @param value 需要转换的32位整数
     * @return 包含整数值转换字节的4字节数组
     */
    public static byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        src[0] = (byte) ((value >> 24) & 0xff);
        src[1] = (byte) ((value >> 16) & 0xff);
        src[2] = (byte) ((value >> 8) & 0xff);
        src[3] = (byte) (value & 0xff);
        return src;
    }

    /**
     * 将一个 int 类型的值转换为四个字节的小端字节数组
     * 小端字节顺序意味着数组中的第一个元素是最低有效字节，而最后一个元素是最高有效字节
     *
     * @param value 待转换的 int 值
     * @return 代表 int 值的字节数组，按照小端字节顺序排列
     */
    public static byte[] intToBytesLE(int value) {
        byte[] src = new byte[4];
        src[0] = (byte) (value & 0xFF);
        src[1] = (byte) (value >> 8 & 0xFF);
        src[2] = (byte) (value >> 16 & 0xFF);
        src[3] = (byte) (value >> 24 & 0xFF);
        return src;
    }


    public static int bytesToInt(byte[] b) {
        // Null or fewer than 4 bytes returns 0. Extra bytes after the first four are ignored.
        if (b == null || b.length < 4)
            return 0;
        int int0 = b[0] & 0xff;
        int int1 = b[1] & 0xff;
        int int2 = b[2] & 0xff;
        int int3 = b[3] & 0xff;
        return (int0 << 24) | (int1 << 16) | (int2 << 8) | int3;
    }

    /**
     * 反转字节数组的顺序。
     * <p>
     * 此方法接收一个字节数组作为输入，返回一个新的字节数组，其中元素的顺序与输入字节数组相反
     * 如果输入为null，则直接返回null
     *
     * @param arrays 待反转的字节数组
     * @return 反转后的字节数组，如果输入为null，则返回null
     */
    public static byte[] reverseBytes(byte[] arrays) {

        if (arrays == null) {
            return null;
        }

        byte[] newArrays = new byte[arrays.length];

        for (int i = 0; i < arrays.length; ++i) {
            newArrays[i] = arrays[arrays.length - 1 - i];
        }

        return newArrays;

    }

    /**
     * 将一个字节数组中的 4 个字节转换为一个 32 位的整数，采用小端序（Little Endian）格式。
     * <p>
     * 小端序是指在多字节数据结构中，最低位（significant byte）存储在最低的内存地址处。
     *
     * @param bytes  包含要转换的 4 个字节的字节数组。
     * @param offset 字节数组起始转换的位置偏移量。
     * @return 返回 4 个字节表示的 32 位整数。
     */
    public static int bytesToIntLE(byte[] bytes, int offset) {
        // No bounds check: bytes must hold at least offset + 4 entries, or this throws
        // ArrayIndexOutOfBoundsException.
        int int0 = bytes[offset] & 0xFF;
        int int1 = ((bytes[offset + 1] & 0xFF) << 8);
        int int2 = ((bytes[offset + 2] & 0xFF) << 16);
        int int3 = ((bytes[offset + 3] & 0xFF) << 24);
        return int0 | int1 | int2 | int3;
    }

    /**
     * 将字节数组转换为 UTF-8 编码的字符串
     * <br>
     * 此方法接受一个字节数组作为输入，并将其转换为一个字符串
     * 它使用 UTF-8 字符集来解码字节数组
     * 如果输入的字节数组为 null，则返回 null
     *
     * @param bytes 需要转换的字节数组
     * @return 转换后的字符串，如果输入为 null，则返回 null
     */
    public static String toUtf8String(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return new String(bytes, UTF8_CHARSET);
    }

    /**
     * Static fields initialise in textual order, but this is only read at call time, so its
     * position after toUtf8String is harmless.
     */
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public static byte[] toUtf8Bytes(String string) {
        // A null string throws; toUtf8String, unlike this method, handles null.
        return string.getBytes(UTF8_CHARSET);
    }

    /**
     * 将字节数组转换为十六进制字符串
     *
     * @param bytes 字节数组
     * @return 十六进制字符串，输入为空时返回null
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        // Empty input returns null, not "".
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Pads single-digit values so each byte is always two lowercase chars, e.g. 0x0A gives
            // "0a".
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * 将十六进制字符串转换为字节数组
     * 每两个字符解析为一个字节，奇数长度时忽略最后一个字符
     *
     * @param value 十六进制字符串
     * @return 解析得到的字节数组，输入为空时返回null
     */
    public static byte[] hexToBytes(String value) {
        if (value == null || value.equals("")) {
            return null;
        }
        // Upper-casing lets lowercase hex match the table in hexCharToByte.
        value = value.toUpperCase();
        int len = value.length() / 2;
        byte[] result = new byte[len];
        char[] valueChar = value.toCharArray();
        for (int i = 0; i < len; i++) {
            int p = i * 2;
            result[i] = (byte) (hexCharToByte(valueChar[p]) << 4 | hexCharToByte(valueChar[p + 1]));
        }
        return result;
    }

    /**
     * 将十六进制字符转换为字节
     *
     * @param c 十六进制字符
     * @return 字节值
     */
    public static byte hexCharToByte(char c) {
        // A non-hex char gives -1 (all bits set after the shift and OR), which corrupts the byte
        // instead of failing.
        return (byte) "0123456789ABCDEF".indexOf(c);

    }

}
