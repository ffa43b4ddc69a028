/*
 * Provides AES encryption and decryption helpers for BLE payloads, plus a dotted version-string
 * comparison. Every cipher method builds a fresh AESUtil, sets the algorithm name and key, and
 * then prepares the payload. Each encrypt variant appends one zero byte to its plaintext before
 * encrypting. The byte-array methods return an empty array instead of null when the cipher fails,
 * and the string methods return an empty string. No state is kept between calls, so the methods
 * can be called in any order.
 */
package com.tuya.sdk.ble.core.utils;

import android.text.TextUtils;

import com.tuya.smart.android.common.utils.AESUtil;
import com.tuya.smart.android.common.utils.HexUtil;

public class BLEUtil {

    private static final String TAG = "BLEUtilhuohuo";

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private BLEUtil() {

    }

    /**
     * AES加密，末尾补一个0字节后加密
     *
     * @param content 加密内容
     * @param aseKey  秘钥
     * @return 加密后字节数组
     */
    public static byte[] bleAesEncryptNoAsc(byte[] content, byte[] aseKey) {
        AESUtil aesUtil = new AESUtil();
        aesUtil.setALGO("AES");
        aesUtil.setKeyValue(aseKey);
        // The plaintext is copied into an array one byte longer than the input, with a trailing
        // zero, e.g. {01,02,03} becomes {01,02,03,00}.
        int origIndex = content.length;
        byte[] encrypt;
        byte[] addZero = new byte[origIndex + 1];
        System.arraycopy(content, 0, addZero, 0, content.length);
        addZero[addZero.length - 1] = (byte) 0;
        try {
            encrypt = aesUtil.encryptWithBytes(addZero);
            return encrypt;
        } catch (Exception e) {
            // The exception is printed and swallowed, so callers must check for a zero-length
            // result rather than null.
            e.printStackTrace();
        }
        // don't return null
        return new byte[0];
    }


    /**
     * AES解密（AES/ECB/NoPadding）
     */
    public static byte[] bleAesDecryptNoAsc(byte[] content, byte[] aseKey) {
        AESUtil aesUtil = new AESUtil();
        // Unlike the encrypt helpers, this one names ECB with no padding, so nothing is stripped
        // from the decrypted bytes.
        aesUtil.setALGO("AES/ECB/NoPadding");
        aesUtil.setKeyValue(aseKey);
        byte[] decrypt = null;
        try {
            decrypt = aesUtil.decryptWithBytes(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // don't return null
        if (decrypt == null) {
            return new byte[0];
        }
        return decrypt;
    }


    /**
     * AES加密   content先进行ASC（机器默认方式）转码后
     *
     * @param content 加密内容
     * @param aseKey  秘钥
     * @return 加密后字符串
     */
    public static String bleAesEncrypt(byte[] content, byte[] aseKey) {
        AESUtil aesUtil = new AESUtil();
        aesUtil.setALGO("AES");
        aesUtil.setKeyValue(aseKey);
        // The content is converted by ASCUtils first, and the conversion result, not the raw
        // input, gets the trailing zero and is encrypted.
        byte[] ascBytes = ASCUtils.string2AscBytes(content);
        int origIndex = ascBytes.length;
        String encrypt = "";
        byte[] addZero = new byte[origIndex + 1];
        System.arraycopy(ascBytes, 0, addZero, 0, ascBytes.length);
        addZero[addZero.length - 1] = (byte) 0;
        String stringAddZero = new String(addZero);
        try {
            // If encryption fails, the initial empty string is returned.
            encrypt = aesUtil.encrypt(stringAddZero);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypt;
    }

    /**
     * AES加密   content先转为字节再转为十六进制字符串后加密
     *
     * @param content 加密内容
     * @param aseKey  秘钥
     * @return 加密后字符串
     */
    public static String bleAesEncrypt(String content, byte[] aseKey) {
        AESUtil aesUtil = new AESUtil();
        aesUtil.setALGO("AES");
        aesUtil.setKeyValue(aseKey);
        // The plaintext is the hex text of the content's bytes, so two bytes become four hex
        // characters, plus the zero byte, five bytes in all.
        byte[] contentBytes = ASCUtils.stringToByte(content);
        String contentTransfer =  HexUtil.bytesToHexString(contentBytes);
        String encrypt = "";
        // Hex digits are ASCII, so each getBytes call yields one byte per character and the three
        // calls agree on length.
        byte[] addZero = new byte[contentTransfer.getBytes().length + 1];
        System.arraycopy(contentTransfer.getBytes(), 0, addZero, 0, contentTransfer.getBytes().length);
        addZero[addZero.length - 1] = (byte) 0;
        String stringAddZero = new String(addZero);
        try {
            // Failures are ignored silently and the empty string is returned.
            encrypt = aesUtil.encrypt(stringAddZero);
        } catch (Exception e) {

        }
        return encrypt;
    }

    /**
     * AES解密，去掉末尾一个字节（或将其置0）
     */
    public static String bleAesDecrypt(byte[] content, byte[] aseKey, boolean isAddZeroLength) {
        AESUtil aesUtil = new AESUtil();
        aesUtil.setALGO("AES");
        aesUtil.setKeyValue(aseKey);
        // The ciphertext bytes are given to AESUtil as a hex string.
        String asciStr = HexUtil.bytesToHexString(content);
        String decrypt = null;
        try {
            decrypt = aesUtil.decrypt(asciStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String ret = "";
        // A null or empty decryption leaves ret as the empty string.
        if (!TextUtils.isEmpty(decrypt)) {
            if (!isAddZeroLength) {
                // The last byte is dropped, e.g. a 4-byte result "abc\0" becomes "abc", which
                // removes the zero the encrypt helpers append.
                byte[] finalBaseByte = new byte[decrypt.getBytes().length - 1];
                System.arraycopy(decrypt.getBytes(), 0, finalBaseByte, 0, decrypt.getBytes().length - 1);
                ret = new String(finalBaseByte);
            } else {
                // The length is kept, every byte but the last is copied, and the last byte is
                // forced to zero, e.g. "abcd" becomes "abc\0".
                byte[] finalBaseByte = new byte[decrypt.getBytes().length];
                System.arraycopy(decrypt.getBytes(), 0, finalBaseByte, 0, decrypt.getBytes().length - 1);
                finalBaseByte[finalBaseByte.length - 1] = (byte) 0;
                ret = new String(finalBaseByte);
            }
        }

        return ret;
    }

    /**
     * 版本比较
     *
     * @param baseVersion    基准版本号（APP版本号）
     * @param currentVersion 比较版本号（设备固件版本号）
     * @return 比较版本号高于基准版本号时为 true，否则为 false
     */
    public static boolean versionReady(String baseVersion, String currentVersion) {
        // An empty base version accepts any current version, even an empty one.
        if (TextUtils.isEmpty(baseVersion)) {
            return true;
        }
        if (TextUtils.isEmpty(currentVersion)) {
            return false;
        }
        try {
            String[] baseArrays = baseVersion.split("\\.");
            String[] currentArrays = currentVersion.split("\\.");
            // A missing component counts as 0, so "1.2" and "1.2.0" compare as equal.
            int length = Math.max(baseArrays.length, currentArrays.length);
            int result = 0;
            // The loop stops at the first component that differs, and each component is compared
            // numerically, so "1.10" is above "1.2".
            for (int i = 0; i < length && result == 0; i++) {
                int base = i < baseArrays.length ? Integer.parseInt(baseArrays[i]) : 0;
                int cur = i < currentArrays.length ? Integer.parseInt(currentArrays[i]) : 0;
                result = Integer.compare(cur, base);
            }
            // Only a strictly higher current version passes, so equal versions return false.
            if (result <= 0) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A non-numeric component such as "2a" makes parseInt throw, and the method returns
            // false.
            return false;
        }
        return true;
    }
}
