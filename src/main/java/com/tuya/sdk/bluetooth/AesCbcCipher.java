/*
 * Encrypts and decrypts byte arrays with AES in CBC mode without padding, taking the raw key, IV
 * and data on each call. Each method builds its own Cipher, so the methods share no state. Any
 * failure is printed and returned as null, for example a bad key or IV length, or data that is not
 * a whole number of 16-byte blocks.
 */
package com.tuya.sdk.bluetooth;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCbcCipher {

    public static byte[] encrypt(byte[] key, byte[] iv, byte[] data) {
        byte[] result = null;
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec sk = new SecretKeySpec(key, "AES");
            // With NoPadding the caller supplies block-aligned data, and the output has exactly
            // the input's length.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sk, ivSpec);
            result = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static byte[] decrypt(byte[] key, byte[] iv, byte[] data) {
        byte[] result = null;
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec sk = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, sk, ivSpec);
            result = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
