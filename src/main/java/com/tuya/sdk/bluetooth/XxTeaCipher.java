/*
 * Encrypts and decrypts byte arrays with the XXTEA cipher over 32-bit words. toIntArray packs data
 * and key big-endian, encodeBlocks or decodeBlocks transforms the data words in place, and
 * toByteArray unpacks them. Both public methods pass false, so no length word is stored.
 */
package com.tuya.sdk.bluetooth;

public class XxTeaCipher {
    public static byte[] encrypt(byte[] bArr, byte[] bArr2) {
        if (bArr.length == 0) {
            return bArr;
        }
        // Data not a multiple of 4 bytes is zero-padded, e.g. 5 bytes return as 8. The key must
        // pack into at least 4 ints (13 or more bytes), since key words 0..3 are read.
        return toByteArray(encodeBlocks(toIntArray(bArr, false), toIntArray(bArr2, false)), false);
    }

    public static byte[] decrypt(byte[] bArr, byte[] bArr2) {
        if (bArr.length == 0) {
            return bArr;
        }
        return toByteArray(decodeBlocks(toIntArray(bArr, false), toIntArray(bArr2, false)), false);
    }

    public static int[] encodeBlocks(int[] iArr, int[] iArr2) {
        int length = iArr.length;
        // Rounds are 6 + 52/n, e.g. 4 words give 19 rounds.
        int rounds = 52 / length + 6;
        int sum = 0;
        int last = length - 1;
        int z = iArr[last];
        int delta = -1640531527;
        do {
            // Bits 2–3 of the running sum, XORed with the word index, pick which key word is mixed
            // in.
            int e = (sum += delta) >>> 2 & 3;
            int p;
            for (p = 0; p < last; p++) {
                int y = iArr[p + 1];
                z = iArr[p] = iArr[p]
                        + ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (iArr2[p & 3 ^ e] ^ z));
            }
            int y = iArr[0];
            z = iArr[last] = iArr[last] + ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (iArr2[p & 3 ^ e] ^ z));
        } while (--rounds > 0);
        return iArr;
    }

    public static int[] decodeBlocks(int[] iArr, int[] iArr2) {
        int length = iArr.length;
        int last = length - 1;
        int lastWord = iArr[last];
        int firstWord = iArr[0];
        int delta = -1640531527;
        // Decryption starts sum at rounds × delta, with int overflow wrapping, then walks the
        // words backwards, subtracting the same mix until sum returns to 0.
        int sum = (52 / length + 6) * delta;
        int y = iArr[0];
        do {
            int e = sum >>> 2 & 3;
            int p;
            for (p = last; p > 0; p--) {
                int z = iArr[p - 1];
                y = iArr[p] = iArr[p]
                        - ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (iArr2[p & 3 ^ e] ^ z));
            }
            int z = iArr[last];
            y = iArr[0] - ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (iArr2[p & 3 ^ e] ^ z));
            iArr[0] = y;
        } while ((sum -= delta) != 0);
        return iArr;
    }

    public static int[] toIntArray(byte[] bArr, boolean z) {
        int i2;
        if ((bArr.length & 3) == 0) {
            i2 = bArr.length >>> 2;
        } else {
            i2 = (bArr.length >>> 2) + 1;
        }
        int[] iArr;
        if (z) {
            iArr = new int[(i2 + 1)];
            iArr[i2] = bArr.length;
        } else {
            iArr = new int[i2];
        }
        int length = bArr.length;
        for (int i3 = 0; i3 < length; i3++) {
            int i4 = i3 >>> 2;
            // Byte i lands in word i/4 at shift (3 − i%4)·8, so {1,2,3,4,5} packs to [0x01020304,
            // 0x05000000].
            iArr[i4] = iArr[i4] | ((bArr[i3] & 255) << ((3 - (i3 & 3)) << 3));
        }
        return iArr;
    }

    public static byte[] toByteArray(int[] iArr, boolean z) {
        int i;
        int length = iArr.length << 2;
        // With z set, the last word holds the byte count, and a count larger than the words can
        // hold returns null.
        if (z) {
            i = iArr[iArr.length - 1];
            if (i > length) {
                return null;
            }
        } else {
            i = length;
        }
        byte[] bArr = new byte[i];
        for (int i2 = 0; i2 < i; i2++) {
            bArr[i2] = (byte) ((iArr[i2 >>> 2] >>> ((3 - (i2 & 3)) << 3)) & 255);
        }
        return bArr;
    }
}
