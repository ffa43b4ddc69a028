package com.tuya.smart.android.common.utils;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with the public key that the cloud hands out with a login token: the key text is
 * the modulus and the public exponent, in hexadecimal, one per line. The key last generated is the
 * one that encrypt uses. Cipher text comes back in Base64.
 */
public class RSAUtil {

    public static final String DEFAULT_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static PublicKey publicKey;

    /**
     * Each call replaces the one static key that encrypt uses, whichever caller set it.
     */
    public static synchronized PublicKey generateRSAPublicKey(String alias, String keyText) throws Exception {
        // Needs at least two lines, else ArrayIndexOutOfBoundsException; trimming each part also
        // strips "\r" from CRLF line ends.
        String[] parts = keyText.trim().split("\n");
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(parts[0].trim(), 16),
                new BigInteger(parts[1].trim(), 16));
        publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
        return publicKey;
    }

    public static PublicKey generateRSAPublicKey(String keyText) throws Exception {
        return generateRSAPublicKey("", keyText);
    }

    public static synchronized String encrypt(String transformation, String text) throws Exception {
        // Encrypting before any key was generated fails here.
        if (publicKey == null) {
            throw new IllegalStateException("no public key");
        }
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // NO_WRAP keeps the output on one line; PKCS1 on a 2048-bit modulus fits at most 256 - 11
        // = 245 UTF-8 bytes.
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static String encrypt(String text) throws Exception {
        return encrypt(DEFAULT_TRANSFORMATION, text);
    }
}
