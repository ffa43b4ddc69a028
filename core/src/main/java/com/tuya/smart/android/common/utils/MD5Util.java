package com.tuya.smart.android.common.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The MD5 digest of the text's UTF-8 bytes, in Base64. */
    public static String md5AsBase64(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(digest(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /** The MD5 digest of the file's content, in Base64. */
    public static String md5AsBase64(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** The middle 16 of the 32 hex digits of the text's MD5 digest. */
    public static String md5AsBase64For16(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.substring(8, 24);
    }
}
