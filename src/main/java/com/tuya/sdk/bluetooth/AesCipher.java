/*
 * AES helpers for mesh packets: single-key AES in ECB mode without padding, and a CCM-style pair
 * that authenticates and encrypts a fixed slice of a packet in place. ccmEncrypt computes a 2-byte
 * MIC over the plaintext with a CBC-MAC seeded from the first 8 token bytes, stores it in the
 * packet, then XORs the payload with a counter keystream. ccmDecrypt removes the keystream first,
 * then recomputes and compares the MIC. Both build every AES block through aesEncryptSafe, so its
 * byte handling and null-on-error result govern them.
 */
package com.tuya.sdk.bluetooth;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesCipher {

    public static final boolean ENABLED = true;

    public static byte[] aesEncrypt(byte[] encryKey, byte[] sourceData)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            UnsupportedEncodingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException, NoSuchProviderException {
        // Key and data pass through ByteUtils8.reverse before encryption; aesDecrypt applies no
        // such step to its inputs.
        byte[] encryKeyReverse = ByteUtils8.reverse(encryKey);
        byte[] sourceDataReverse = ByteUtils8.reverse(sourceData);
        byte[] keyData = encryKeyReverse;
        byte[] result = null;

        Key key = new SecretKeySpec(keyData, "AES");
        // With NoPadding the data length must be a multiple of 16 bytes or doFinal throws
        // IllegalBlockSizeException, and a key that is not 16, 24 or 32 bytes makes init throw
        // InvalidKeyException.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        result = cipher.doFinal(sourceDataReverse);

        return result;
    }

    public static byte[] aesDecrypt(byte[] encryKey, byte[] encryData)
            throws IllegalBlockSizeException, BadPaddingException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, NoSuchProviderException {
        byte[] keyData = encryKey;
        byte[] result = null;

        Key key = new SecretKeySpec(keyData, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        result = cipher.doFinal(encryData);

        return result;
    }

    public static byte[] aesEncryptSafe(byte[] encryKey, byte[] sourceData)
    {
        byte[] result = null;

        try {
            byte[] encrypted = aesEncrypt(encryKey, sourceData);
            result = ByteArrayUtils.reverse(encrypted);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        catch (BadPaddingException e) {
            e.printStackTrace();
        }
        catch (NoSuchProviderException e) {
            e.printStackTrace();
        }

        // Any caught exception only prints its stack trace, so the caller gets null instead of
        // ciphertext.
        return result;
    }


    /**
     * Works in place and returns the same array; it needs at least 8 token bytes and 20 data
     * bytes, since the payload is bytes 5 to 19 and the MIC goes to bytes 3 and 4.
     */
    public static byte[] ccmEncrypt(byte[] encryKey, byte[] token, byte[] sourceData) {
        int i = 0;
        byte[] block = new byte[16];
        byte[] flags = new byte[16];

        System.arraycopy(token, 0, block, 0, 8);
        // The first MAC block is the 8 token bytes, then 0x0F, matching the 15-byte payload, then
        // zeros.
        block[8] = 0X0F;
        flags = aesEncryptSafe(encryKey, block);
        // payload length: 15 bytes starting at offset 5
        int len = 15;
        for (i = 0; i < len; i++) {
            if (flags != null)
                flags[i & 0x0F] ^= sourceData[i + 5];

            // With 15 bytes, i and 0x0F never reach 0x0F together, so only i equal to 14 fires:
            // exactly one AES step after the payload is folded in.
            if (((i & 0x0F) == 0x0F) || i == len - 1) {
                flags = aesEncryptSafe(encryKey, flags);
            }
        }

        // The MIC is taken before the payload is encrypted, so it covers the plaintext.
        for (i = 0; i < 2; i++) {
            if (flags != null)
                sourceData[i + 3] = flags[i];
        }


        if (flags != null) {
            for (i = 0; i < flags.length; i++)
                flags[i] = 0;
        }

        // Counter block layout: byte 0 is the counter, starting at 0, bytes 1 to 8 hold the token,
        // the rest stay zero.
        if (flags != null)
            System.arraycopy(token, 0, flags, 1, 8);

        for (i = 0; i < len; i++) {
            // A fresh keystream block is made every 16 bytes; for 15 bytes only i equal to 0
            // triggers, so one block with counter 0 covers the whole payload.
            if ((i & 0x0F) == 0) {
                block = aesEncryptSafe(encryKey, flags);

                if (flags != null)
                    flags[0]++;
            }

            if (block != null)
                sourceData[i + 5] ^= block[i & 0x0F];
        }
        return sourceData;
    }

    /**
     * Decrypts bytes 7 to 19 of encryData in place and checks the 2-byte MIC held at bytes 5 and
     * 6; needs at least 20 data bytes and 8 token bytes.
     */
    public static byte[] ccmDecrypt(byte[] encryKey, byte[] token, byte[] encryData) {
        byte[] counter = new byte[16];
        byte[] block = new byte[16];
        // payload length: 13 bytes starting at offset 7
        int len = 13;

        System.arraycopy(token, 0, counter, 1, 8);

        for (int i = 0; i < len; i++) {
            if ((i & 0x0F) == 0) {
                block = aesEncryptSafe(encryKey, counter);
                counter[0]++;
            }

            if (block == null)
                return null;
            encryData[i + 7] ^= block[i & 0x0F];
        }


        for (int i = 0; i < 16; i++) {
            counter[i] = 0;
        }


        // The MAC block holds token bytes 0 to 7 and 0x0d, matching the 13-byte payload, as in
        // ccmEncrypt but with this length.
        System.arraycopy(token, 0, counter, 0, 8);
        counter[8] = (byte) 0x0d;


        block = aesEncryptSafe(encryKey, counter);

        for (int i = 0; i < len; i++) {
            if (block == null)
                return null;
            block[i & 0x0F] ^= encryData[i + 7];

            if (((i & 0x0F) == 0x0F) || i == (len - 1)) {
                block = aesEncryptSafe(encryKey, block);
            }
        }

        if (block == null)
            return null;

        // Check if decrypted Mic matches with received Mic
        for (int i = 0; i < 2; i++) {
            // A mismatch returns null, yet encryData has already been XORed in place, so the
            // caller's array no longer holds the ciphertext.
            if (encryData[i + 5] != block[i]) {
                return null;
            }
        }
        return encryData;
    }
}
