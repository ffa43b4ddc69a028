package com.tuya.sdk.sigmesh.util;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * The security functions of the Bluetooth mesh specification (Mesh Profile 3.8.2): the salt
 * generation function s1, the key derivation functions k1 to k4, AES-CMAC, AES-CCM and random
 * numbers. AES-CMAC and AES-CCM come from BouncyCastle.
 */
public class SecureUtils {

    /** The P of k1 that derives the confirmation key during provisioning. */
    public static final byte[] PRCK = "prck".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] PRSK = "prsk".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] PRSN = "prsn".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] PRDK = "prdk".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SMK2 = "smk2".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SMK3 = "smk3".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SMK4 = "smk4".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ID64 = "id64".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ID6 = "id6".getBytes(StandardCharsets.US_ASCII);

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A fresh 16-byte random number. */
    public static byte[] generateRandomNumber() {
        byte[] random = new byte[16];
        RANDOM.nextBytes(random);
        return random;
    }

    /** s1(M) = AES-CMAC with the zero key over M. */
    public static byte[] calculateSalt(byte[] data) {
        return calculateCMAC(data, new byte[16]);
    }

    public static byte[] calculateCMAC(byte[] data, byte[] key) {
        CMac cmac = new CMac(new AESEngine());
        cmac.init(new KeyParameter(key));
        cmac.update(data, 0, data.length);
        byte[] out = new byte[cmac.getMacSize()];
        cmac.doFinal(out, 0);
        return out;
    }

    /** k1(N, SALT, P) = AES-CMAC_T(P) with T = AES-CMAC_SALT(N). */
    public static byte[] calculateK1(byte[] n, byte[] salt, byte[] p) {
        return calculateCMAC(p, calculateCMAC(n, salt));
    }

    /**
     * k2(N, P): 33 bytes, the NID (7 bits) in byte 0, then the 16-byte encryption key and the
     * 16-byte privacy key.
     */
    public static byte[] calculateK2(byte[] n, byte[] p) {
        byte[] t = calculateCMAC(n, calculateSalt(SMK2));
        byte[] t1 = calculateCMAC(concat(p, new byte[]{1}), t);
        byte[] t2 = calculateCMAC(concat(t1, p, new byte[]{2}), t);
        byte[] t3 = calculateCMAC(concat(t2, p, new byte[]{3}), t);
        return concat(new byte[]{(byte) (t1[15] & 0x7F)}, t2, t3);
    }

    /** k3(N): the 8-byte network id. */
    public static byte[] calculateK3(byte[] n) {
        byte[] t = calculateCMAC(n, calculateSalt(SMK3));
        byte[] cmac = calculateCMAC(concat(ID64, new byte[]{1}), t);
        byte[] out = new byte[8];
        System.arraycopy(cmac, 8, out, 0, 8);
        return out;
    }

    /** k4(N): the 6-bit application key identifier (AID). */
    public static int calculateK4(byte[] n) {
        byte[] t = calculateCMAC(n, calculateSalt(SMK4));
        return calculateCMAC(concat(ID6, new byte[]{1}), t)[15] & 0x3F;
    }

    /** The AID of an application key (k4). */
    public static int calculateAid(byte[] appKey) {
        return calculateK4(appKey);
    }

    /** The key identifier of a key (k4). */
    public static int deriveKeyId(byte[] key) {
        return calculateK4(key);
    }

    /** The identifier the command classes derive from their key bytes (k4). */
    public static int deriveAddressKey(byte[] key) {
        return calculateK4(key);
    }

    /** TransMIC length in bytes: 8 when the flag (SZMIC/ASZMIC) is set, else 4. */
    public static int getTransMicLength(int szmic) {
        return szmic == 1 ? 8 : 4;
    }

    public static byte[] encryptCcm(byte[] data, byte[] key, byte[] nonce, int micSize) {
        try {
            return ccm(true, data, key, nonce, micSize);
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] decryptCcm(byte[] data, byte[] key, byte[] nonce, int micSize) throws InvalidCipherTextException {
        return ccm(false, data, key, nonce, micSize);
    }

    private static byte[] ccm(boolean encrypt, byte[] data, byte[] key, byte[] nonce, int micSize) throws InvalidCipherTextException {
        CCMBlockCipher ccm = new CCMBlockCipher(new AESEngine());
        CipherParameters params = new AEADParameters(new KeyParameter(key), micSize * 8, nonce);
        ccm.init(encrypt, params);
        byte[] out = new byte[ccm.getOutputSize(data.length)];
        int len = ccm.processBytes(data, 0, data.length, out, 0);
        ccm.doFinal(out, len);
        return out;
    }

    /** AES-128 of one block (e), used by the network layer's privacy obfuscation. */
    public static byte[] encryptWithAES(byte[] block, byte[] key) {
        BlockCipher aes = new AESEngine();
        aes.init(true, new KeyParameter(key));
        byte[] out = new byte[16];
        aes.processBlock(block, 0, out, 0);
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        int len = 0;
        for (byte[] p : parts) {
            len += p.length;
        }
        byte[] out = new byte[len];
        int off = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, off, p.length);
            off += p.length;
        }
        return out;
    }
}
