/*
 * Encrypt and decrypt both go through run, which builds a new Cipher on each call, so no cipher
 * state is shared between calls. The key must be 16, 24 or 32 bytes long.
 */
package com.tuya.sdk.ble.core.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-ECB with PKCS5 padding (Wi-Fi configuration of v1 devices); null when the cipher refuses.
 */
public class AESUtil {

    public static byte[] encrypt(byte[] data, byte[] key) {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] run(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            // On encrypt doFinal adds PKCS5 padding, so 5 bytes become 16 and 16 bytes become 32.
            // On decrypt it removes that padding again.
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
