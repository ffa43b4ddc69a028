/*
 * Wraps AESUtil for small BLE payloads: each crypto method builds a fresh AESUtil, sets an
 * algorithm and key, and converts between bytes, hex and text around the call. Encryption appends
 * a zero byte, and decryption may drop or zero the last byte. isVersionGreater compares dotted
 * numeric versions.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.smart.android.common.utils.AESUtil;
import com.tuya.smart.android.common.utils.HexUtil;

/**
 * 简单AES加解密工具类
 */
public class BleCryptoUtil {

    public static final String BLE_UTIL_TAG = "BLEUtilzhangsan";


    /**
     * Appends one zero byte before encrypting, so 15 input bytes become 16; an exception yields an
     * empty array.
     */
    public static byte[] encryptWithPadding(byte[] data, byte[] key) {
        AESUtil util = new AESUtil();
        util.setALGO("AES");
        util.setKeyValue(key);

        byte[] dataPad = new byte[data.length + 1];
        System.arraycopy(data, 0, dataPad, 0, data.length);
        dataPad[dataPad.length - 1] = 0;

        try {
            return util.encryptWithBytes(dataPad);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new byte[0];
    }

    /**
     * Uses ECB without padding, unlike the other methods; a null or failed decryption gives an
     * empty array rather than null.
     */
    public static byte[] decryptBytes(byte[] data, byte[] key) {
        AESUtil util = new AESUtil();
        util.setALGO("AES/ECB/NoPadding");
        util.setKeyValue(key);

        byte[] result = null;
        try {
            result = util.decryptWithBytes(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result == null) {
            return new byte[0];
        }

        return result;
    }

    /**
     * 加密后转字符串
     */
    public static String encryptToString(byte[] data, byte[] key) {
        AESUtil util = new AESUtil();
        util.setALGO("AES");
        util.setKeyValue(key);

        // The data becomes hex ASCII bytes, gets a trailing zero, and is passed to encrypt as a
        // String.
        byte[] mac = ByteUtils.bytesToHexAscii(data);

        byte[] macPad = new byte[mac.length + 1];
        System.arraycopy(mac, 0, macPad, 0, mac.length);
        macPad[macPad.length - 1] = 0;

        String result = "";
        try {
            result = util.encrypt(new String(macPad));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 加密后转字符串
     */
    public static String encryptHexString(String data, byte[] key) {
        AESUtil util = new AESUtil();
        util.setALGO("AES");
        util.setKeyValue(key);

        // The UTF-8 bytes become a hex string, then its bytes plus a trailing zero. Exceptions are
        // swallowed, leaving an empty string.
        String macString = HexUtil.bytesToHexString(ByteUtils.encodeUtf8(data));
        byte[] mac = macString.getBytes();
        byte[] macPad = new byte[mac.length + 1];
        System.arraycopy(mac, 0, macPad, 0, mac.length);
        macPad[macPad.length - 1] = 0;
        String result = "";
        try {
            result = util.encrypt(new String(macPad));
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * 解密，返回字符串
     */
    public static String decryptToString(byte[] data, byte[] key, boolean isPadding) {
        AESUtil util = new AESUtil();
        util.setALGO("AES");
        util.setKeyValue(key);

        String dataString = HexUtil.bytesToHexString(data);


        String result = null;
        try {
            result = util.decrypt(dataString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(result)) {
            return "";
        }

        String productId;
        // Without isPadding the last byte is dropped, so "abc\0" becomes "abc"; with isPadding the
        // length is kept and the last byte set to zero.
        if (!isPadding) {
            byte[] macSrc = result.getBytes();
            byte[] macPad = new byte[macSrc.length - 1];
            System.arraycopy(macSrc, 0, macPad, 0, macSrc.length - 1);
            productId = new String(macPad);
        } else {
            String result2 = result;
            byte[] macSrc = result2.getBytes();
            byte[] macPad = new byte[macSrc.length];
            System.arraycopy(macSrc, 0, macPad, 0, macSrc.length - 1);
            macPad[macPad.length - 1] = 0;
            productId = new String(macPad);
        }

        return productId;
    }


    /**
     * 判断 version2 是否高于 version1；version1 为空时返回 true
     *
     * @param version1(targetver)
     * @param version2(currentver)
     * @return
     */
    public static boolean isVersionGreater(String version1, String version2) {
        if (TextUtils.isEmpty(version1)) {
            return true;
        }
        if (TextUtils.isEmpty(version2)) {
            return false;
        }
        try {
            String[] versionArray1 = version1.split("\\.");//注意此处为正则匹配，不能用"."
            String[] versionArray2 = version2.split("\\.");
            // Missing parts count as 0, and the first differing part decides: ("1.2", "1.10")
            // compares 2 with 10 and returns true, while ("1.2", "1.2.0") finds no difference and
            // returns false. A non-numeric part is caught and gives false.
            int length = Math.max(versionArray1.length, versionArray2.length);
            for (int i = 0; i < length; i++) {
                int maxComp = i < versionArray1.length ? Integer.parseInt(versionArray1[i]) : 0;
                int minComp = i < versionArray2.length ? Integer.parseInt(versionArray2[i]) : 0;
                if (minComp != maxComp) {
                    return minComp > maxComp;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

}
