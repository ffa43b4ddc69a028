/*
 * Encrypt and decrypt both go through run, which makes a new Cipher per call. The caller supplies
 * the key and a 16-byte IV for every call.
 */
package com.tuya.sdk.ble.core.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC without padding over frames already padded to 16 bytes; null when the cipher refuses.
 */
public class SecurityUtil {

    public static byte[] encrypt(byte[] key, byte[] iv, byte[] data) {
        return run(Cipher.ENCRYPT_MODE, key, iv, data);
    }

    public static byte[] decrypt(byte[] key, byte[] iv, byte[] data) {
        return run(Cipher.DECRYPT_MODE, key, iv, data);
    }

    private static byte[] run(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // With NoPadding, data whose length is not a multiple of 16 makes doFinal throw, and
            // run turns that into null. Each 16 bytes in give 16 bytes out.
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
