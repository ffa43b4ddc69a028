package com.tuya.sdk.bluetooth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String digests for the mesh auth keys: digest gives the MD5 of the UTF-8 text as 32 lower-case hex digits.
 */
public class StringUtils {

    public static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // text must not be null. Each byte prints unsigned and zero-padded: -1 becomes "ff",
            // 10 becomes "0a".
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Returned only when MD5 is unavailable on the platform.
            return "";
        }
    }
}
