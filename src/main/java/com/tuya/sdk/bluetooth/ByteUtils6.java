package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.sdk.blelib.utils.WtUtil;

import java.util.Arrays;

public class ByteUtils6 {
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final int MAX_UNSIGNED_BYTE = 255;

    /**
     * @param data 数据
     * @return
     */
    public static byte[] nullToEmpty(byte[] data) {
        return data == null ? EMPTY_BYTES : data;
    }

    /**
     * byte 数据转字符串
     *
     * @param data 数据
     * @return
     */
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // Null or empty input gives an empty string.
        if (!isEmpty(data)) {
            for (int i = 0; i < data.length; i++) {
                sb.append(WtUtil.format("%02X", data[i]));
            }
        }
        return sb.toString();
    }

    /**
     * 移除末尾为0的byte
     *
     * @param data 数据
     * @return
     */
    public static byte[] trimTrailingZeros(byte[] data) {
        // An empty or all-zero array leaves endIndex at -1 and yields an empty copy.
        int endIndex = data.length - 1;
        for (; endIndex >= 0; endIndex--) {
            if (data[endIndex] != 0) {
                break;
            }
        }
        return Arrays.copyOfRange(data, 0, endIndex + 1);
    }

    /**
     * 16进制转换为byte数组
     *
     * @param s
     * @return
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        // Odd lengths round up, and the last single digit is parsed alone: "ABC" gives {0xAB,
        // 0x0C}.
        byte[] data = new byte[(len + 1) / 2];
        for (int i = 0; i < len; i += 2) {
            String subStr = s.substring(i, i+Math.min(2,len-i));
            data[i / 2] = (byte) Integer.parseInt(subStr, 16);
        }
        return data;
    }

    /**
     * 数据是否为空
     *
     * @param data byte数组
     * @return 布尔值
     */
    public static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    /**
     * int转换为byte数组
     *
     * @param value
     * @return
     */
    public static byte[] intToBytes(int value) {
        byte[] data = new byte[4];
        for (int i = 0; i < data.length; i++) {
            // Little-endian order: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
            data[i] = (byte) (value >>> 8 * i);
        }
        return data;
    }

    /**
     * byte数组转换字符串
     *
     * @param bytes byte数组
     * @return
     */
    public static String bytesToString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        char[] sData = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            sData[i] = (char) bytes[i];
        }
        sb.append(sData);
        return sb.toString();
    }

    /**
     * 判断byte数组是否相等
     *
     * @param left  数组1
     * @param right 数组2
     * @return
     */
    public static boolean equals(byte[] left, byte[] right) {
        // Two nulls are equal, and one null against an array is not.
        if (left == null && right == null) {
            return true;
        }

        if (left == null || right == null) {
            return false;
        }

        final int length = left.length;
        if (length != right.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (left[i] != right[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param data
     * @param length
     * @param paddingByte
     * @return
     */
    public static byte[] padLeft(byte[] data, int length, byte paddingByte) {
        int srcLength = (data != null) ? data.length : 0;
        // An array already at least length bytes long comes back as the same instance,
        // untruncated.
        if (srcLength < length) {
            byte[] padded = new byte[length];
            // Source bytes are right-aligned: {0x01, 0x02} padded to 4 with 0 gives {0, 0, 0x01,
            // 0x02}.
            int srcIndex = srcLength - 1;
            int dstIndex = length - 1;
            while (dstIndex >= 0) {
                if (srcIndex >= 0) {
                    padded[dstIndex] = data[srcIndex];
                } else {
                    padded[dstIndex] = paddingByte;
                }
                dstIndex--;
                srcIndex--;
            }
            return padded;
        } else {
            return data;
        }
    }

    /**
     * 移除最左边等于 trimByte 的字节
     *
     * @param bytes
     * @param trimByte
     * @return
     */
    public static byte[] trimLeading(byte[] bytes, byte trimByte) {
        // Null or empty input is returned as given, while an array made only of trimByte gives
        // EMPTY_BYTES.
        if (isEmpty(bytes)) {
            return bytes;
        }
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != trimByte) {
                return Arrays.copyOfRange(bytes, i, bytes.length);
            }
        }
        return EMPTY_BYTES;
    }

    /**
     * 移除最右边等于 trimByte 的字节
     *
     * @param bytes
     * @param trimByte
     * @return
     */
    public static byte[] trimTrailing(byte[] bytes, byte trimByte) {
        if (isEmpty(bytes)) {
            return bytes;
        }
        for (int i = bytes.length - 1; i >= 0; i--) {
            if (bytes[i] != trimByte) {
                return Arrays.copyOfRange(bytes, 0, i + 1);
            }
        }
        return EMPTY_BYTES;
    }

    /**
     * 返回[fromIndex, toIndex]范围的字节数组 (与Arrays.copyOfRange()不同之处是包括toIndex索引处的字节)
     *
     * @param bytes     字节数组
     * @param fromIndex 从哪开始
     * @param toIndex   到哪结束(包括toIndex)
     * @return toIndex - fromIndex + 1 长度的字节数组
     */
    public static byte[] copyRange(byte[] bytes, int fromIndex, int toIndex) {
        if (bytes == null) {
            return null;
        }
        // Any index outside the array, or a reversed range, gives null instead of throwing. Both
        // ends are inclusive: copyRange({1,2,3}, 0, 1) gives {1,2}.
        if (fromIndex < 0 || fromIndex >= bytes.length) {
            return null;
        }
        if (toIndex < 0 || toIndex >= bytes.length) {
            return null;
        }
        if (fromIndex > toIndex) {
            return null;
        }

        byte[] narrowedBtyes = new byte[toIndex - fromIndex + 1];

        for (int i = fromIndex; i <= toIndex; i++) {
            narrowedBtyes[i - fromIndex] = bytes[i];
        }
        return narrowedBtyes;
    }

    /**
     * 以无符号整数的形式返回字节。
     *
     * @param b 字节
     * @return 无符号字节
     */
    public static int toUnsignedInt(byte b) {
        // Masks off sign extension, so byte -1 becomes 255.
        return ((int) b) & MAX_UNSIGNED_BYTE;
    }

    /**
     * 验证字节数组是否全为255。
     *
     * @param data 数据
     * @return 布尔值
     */
    public static boolean isAllOnes(byte[] data) {
        // Null and empty arrays count as all ones.
        int len = data != null ? data.length : 0;
        for (int i = 0; i < len; i++) {
            if (toUnsignedInt(data[i]) != MAX_UNSIGNED_BYTE) {
                return false;
            }
        }
        return true;
    }

    /**
     * 将 long 转换为 byte 数组
     *
     * @param value 值
     * @return
     */
    public static byte[] longToBytes(long value) {
        byte[] data = new byte[8];
        for (int i = 0; i < data.length; i++) {
            // Same low-byte-first order as intToBytes, spread over 8 bytes.
            data[i] = (byte) (value >>> (8 * i));
        }
        return data;
    }

    /**
     * 将字节数组src中的字节复制到数组dest中，从位置destPos开始。
     *
     * @param dest    目标字节数组
     * @param src     复制字节的字节数组
     * @param destPos 目标数组中开始写入位置
     * @param srcPos  源数组中开始复制的位置
     */
    public static void copyInto(byte[] dest, byte[] src, int destPos, int srcPos) {
        if (dest == null || src == null || destPos < 0) {
            return;
        }
        // Copying stops when either array runs out, and leftover source bytes are dropped.
        while (srcPos < src.length && destPos < dest.length) {
            dest[destPos++] = src[srcPos++];
        }
    }

    /**
     * 返回以较短的输入数组结束的前缀是否相等。
     *
     * @param a 数据a
     * @param b 数据b
     * @return 布尔值
     */
    public static boolean prefixEquals(byte[] a, byte[] b) {
        // Only the shorter length is compared, so {1,2} and {1,2,3} are prefix-equal.
        int length = Math.min(a.length, b.length);
        return prefixEquals(a, b, length);
    }

    /**
     * 验证前缀字节是否相等
     *
     * @param a      来自指定源数组
     * @param b      来自指定源数组
     * @param length 前缀
     * @return 布尔值
     */
    public static boolean prefixEquals(byte[] a, byte[] b, int length) {
        // The same reference, including both null, is equal before any length check.
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a.length < length || b.length < length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 返回原字节的后缀元素
     *
     * @param data      数据
     * @param fromIndex 从哪里开始复制
     * @return 字节后缀
     */
    public static byte[] copyFrom(byte[] data, int fromIndex) {
        // A fromIndex past the end gives a negative length, and the allocation throws.
        return copyBytes(data, fromIndex, data.length - fromIndex);
    }

    /**
     * 复制原字节的指定元素 (不同于Arrays.copyOfRange，从fromIndex开始复制length长度)
     *
     * @param src       原字节
     * @param fromIndex 开始位置
     * @param length    复制长度
     * @return 新的字节数组
     */
    public static byte[] copyBytes(byte[] src, int fromIndex, int length) {
        byte[] destination = new byte[length];
        System.arraycopy(src, fromIndex, destination, 0, length);
        return destination;
    }

    /**
     * 返回short类型的字节数组
     *
     * @param src short 类型
     * @return byte数组
     */
    public static byte[] shortToBytes(short src) {
        byte[] bytes = new byte[2];
        // Low byte first: 0x1234 gives {0x34, 0x12}.
        bytes[0] = (byte) (src);
        bytes[1] = (byte) (src >>> 8);
        return bytes;
    }

    /**
     * 将int值转变成16进制字符串
     *
     * @param value 值
     * @return
     */
    public static String intToHex(int value) {
        String hexString = Integer.toHexString(value);
        // Pads to whole bytes, so 0xABC gives "0abc". Negative values always come out as eight
        // digits.
        if (hexString.length() % 2 == 1)
            hexString = "0" + hexString;
        return hexString;
    }

    public static int parseHexInt(String value) {
        if (!TextUtils.isEmpty(value))
            try {
                // Null, empty or unparsable text gives 0, the same result as "0". "FFFFFFFF"
                // exceeds int range for parseInt and so also gives 0.
                return Integer.parseInt(value, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
        return 0;
    }


}
