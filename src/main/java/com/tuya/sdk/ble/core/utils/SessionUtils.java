package com.tuya.sdk.ble.core.utils;

import java.security.MessageDigest;

/**
 * Session key of the v1 Wi-Fi configuration: MD5 over the mixed random and the device key.
 */
public class SessionUtils {
    public static byte[] ty_make_session_key(byte[] mixed, byte[] key) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Order counts: the digest is MD5 of mixed followed by key, 16 bytes.
            md5.update(mixed);
            md5.update(key);
            return md5.digest();
        } catch (Exception e) {
            return null;
        }
    }
}
