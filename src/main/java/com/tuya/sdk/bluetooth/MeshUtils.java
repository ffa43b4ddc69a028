/*
 * Static mesh helpers: 8-byte nonces built from a MAC prefix and a sequence number, an AES-based
 * check-then-decrypt step, MAC string parsing, random bytes and characters, and picking a free
 * address from a caller's list. Addresses come from the dynamic range 0x8001–0x80FF or the short
 * range 0x01–0xFF. Both allocators are synchronized on the class and reset their static counter to
 * the first address before using it.
 */
package com.tuya.sdk.bluetooth;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MeshUtils {

    public static final int FIRST_DYNAMIC_ADDRESS = 0x8001;
    public static final int LAST_DYNAMIC_ADDRESS  = 0x80FF;
    public static final int FIRST_SHORT_ADDRESS = 0x01;
    public static final int LAST_SHORT_ADDRESS  = 0xFF;

    /**
     * randomString takes its characters from here; all of them are ASCII, so each fits in one
     * byte.
     */
    public static final String ALPHABET = "123456789aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ+-*/<>/?!@#$%^&;'[]{}|,.";

    public static final IntegerComparator INTEGER_COMPARATOR = new IntegerComparator();
    /**
     * Copies only the first three bytes of src into an otherwise zero 8-byte array, so src must
     * hold at least three bytes.
     */
    public static byte[] prefixBytes(byte[] src) {
        byte[] nonce = new byte[8];
        nonce[0] = src[0];
        nonce[1] = src[1];
        nonce[2] = src[2];
        return nonce;
    }

    /**
     * The prefix goes first, then byte 4 is set to 1 and bytes 5–7 get the low 24 bits of seq, low
     * byte first. For example, seq 0x012345 gives 45 23 01. An 8-byte prefix from prefixBytes
     * fits, because bytes 4–7 are overwritten; a prefix longer than 8 bytes throws.
     */
    public static byte[] buildNonce(byte[] prefix, int seq) {
        byte[] nonce = new byte[8];
        System.arraycopy(prefix, 0, nonce, 0, prefix.length);
        nonce[4] = 1;
        nonce[5] = (byte) (seq & 0xFF);
        nonce[6] = (byte) ((seq >> 8) & 0xFF);
        nonce[7] = (byte) ((seq >> 16) & 0xFF);
        return nonce;
    }

    /**
     * Returns null when the computed check value differs from mac or when any step throws. nid and
     * privacyKey need at least 16 bytes, and nonce at most 8, because it is also copied at offset
     * 8.
     */
    public static byte[] authenticateAndDecrypt(byte[] nid, byte[] privacyKey, byte[] ppi, byte[] nonce, byte[] mac) {
        try {
            byte[] NID_PPI_Nonce = new byte[16];
            System.arraycopy(nonce, 0, NID_PPI_Nonce, 0, nonce.length);

            byte[] PECB = new byte[16];
            // Builds the 16-byte XOR of nid and privacyKey; this is used in both AES calls below.
            for (int i = 0; i < 16; i++) {
                PECB[i] = (byte) (nid[i] ^ privacyKey[i]);
            }
            byte[] PECB_AES = AesCipher.aesEncrypt(NID_PPI_Nonce, PECB);
            byte[] nonceBytes = new byte[16];
            System.arraycopy(nonce, 0, nonceBytes, 0, nonce.length);
            // The check value is the nonce bytes followed by bytes 8–15 of the first AES result,
            // with that upper half then reversed. mac must equal it exactly, including length 16.
            System.arraycopy(PECB_AES, 8, nonceBytes, 8, 8);
            nonceBytes = ByteUtils8.reverseInRange(nonceBytes, 8, 15);

            byte[] arrayLastByte = nonceBytes;
            if (!ByteUtils8.bytesEqual(arrayLastByte, mac)) {
                return null;
            }

            // ppi overwrites the start of the buffer and the nonce is placed at offset 8 for the
            // second AES call.
            System.arraycopy(ppi, 0, NID_PPI_Nonce, 0, ppi.length);
            System.arraycopy(nonce, 0, NID_PPI_Nonce, 8, nonce.length);
            byte[] PECB_DEC = AesCipher.aesEncrypt(PECB, NID_PPI_Nonce);
            // The whole second result is reversed before it is returned.
            PECB_DEC = ByteUtils8.reverseInRange(PECB_DEC, 0, PECB_DEC.length - 1);
            return PECB_DEC;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * "AA:BB:CC:DD:EE:FF" is parsed to AA BB CC DD EE FF and then reversed to FF EE DD CC BB AA. A
     * part that is not hex throws NumberFormatException.
     */
    public static byte[] macToBytes(String mac) {
        MeshLogger.logDebug("getMacBytes", mac);
        String[] elements = mac.split(":");
        byte[] macBytes = new byte[elements.length];
        for (int i = 0; i < macBytes.length; i++) {
            macBytes[i] = (byte) (Integer.parseInt(elements[i], 16) & 0xFF);
        }
        macBytes = ByteUtils8.reverseInRange(macBytes, 0, macBytes.length - 1);
        MeshLogger.logDebug("getMacBytes", ByteUtils8.toHexString(macBytes, ":"));
        return macBytes;
    }

    public static byte[] buildNonceFromMac(String mac, int sequence) {
        byte[] src = macToBytes(mac);
        return buildNonce(src, sequence);
    }

    /**
     * Because macToBytes reverses the bytes, the prefix is the last three MAC octets in reverse
     * order. "AA:BB:CC:DD:EE:FF" gives FF EE DD followed by five zero bytes.
     */
    public static byte[] prefixFromMac(String mac) {
        byte[] src = macToBytes(mac);
        return MeshUtils.prefixBytes(src);
    }

    public static SecureRandom random;

    public static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Only the lazy creation is under the class lock; nextBytes is called outside it on the
        // shared instance.
        synchronized (MeshUtils.class) {
            if (random == null) {
                random = new SecureRandom();
            }
        }
        random.nextBytes(bytes);
        return bytes;
    }

    public static byte[] randomString(int size){
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each index is round(d * (length - 1)) for d in [0, 1). With this rounding the first
            // and last characters come up about half as often as the others. A new SecureRandom is
            // made for every character.
            bytes[i] = (byte) ALPHABET.charAt((int) Math.round(new SecureRandom().nextDouble() * (ALPHABET.length() - 1)));
        }
        return bytes;
    }
    /**
     * Removes colons and lowercases the text, so "AA:BB" becomes "aabb". toLowerCase uses the
     * default locale.
     */
    public static String normalizeMac(String mac) {
        String realMac = mac.replace(":", "");
        realMac = realMac.toLowerCase();
        return realMac;
    }

    /**
     * Reads the byte as 0–255, so -1 gives 255.
     */
    public static int toUnsigned(byte value) {
        return value & 0xFF;
    }

    /**
     * Only the empty-list and wrap-around paths of the allocators use these counters, and each use
     * resets its counter first.
     */
    public static int nextDynamicAddress = FIRST_DYNAMIC_ADDRESS;
    public static int nextShortAddress = FIRST_SHORT_ADDRESS;

    // 从已占用地址中分配一个空闲的动态地址，失败返回 -1
    public static synchronized int allocateDynamicAddress(List<Integer> occupied) {
        if (occupied == null || occupied.isEmpty()) {
            nextDynamicAddress = FIRST_DYNAMIC_ADDRESS;
            if(nextDynamicAddress+1>LAST_DYNAMIC_ADDRESS){
                return -1;
            }
            nextDynamicAddress+=1;
            return nextDynamicAddress-1;
        }
        int occupiedSize = occupied.size();
        // Lists with more than 254 entries get -1 without any search, although the range holds 255
        // addresses.
        if(occupiedSize>254){
            return -1;
        }
        // Sorts the caller's list in place, so the caller sees the new order.
        Collections.sort(occupied, INTEGER_COMPARATOR);

        if (occupied.get(occupiedSize - 1) + 1 <= LAST_DYNAMIC_ADDRESS) {
            return occupied.get(occupiedSize - 1) + 1;
        }
        Integer last = null;
        for (int i = 0; i < occupiedSize;) {
            if(last==null){
                last = occupied.get(i);
                i+=1;
                continue;
            }
            int index = i;
            Integer next = occupied.get(index);
            if(last+1==next){
                last = next;
                // A run with no gap that reaches the end of the list gives 0x8001 when its last
                // value is at least 0x80FF. Otherwise it gives the last value plus one.
                if(i+1>=occupiedSize){
                    if (next >= LAST_DYNAMIC_ADDRESS) {
                        nextDynamicAddress = FIRST_DYNAMIC_ADDRESS;
                        if(nextDynamicAddress+1>LAST_DYNAMIC_ADDRESS){
                            return -1;
                        }
                        nextDynamicAddress+=1;
                        return  nextDynamicAddress-1;
                    }
                    return next+1;
                }
            }else{
                // Going from 0x80FF to a higher value is not treated as a gap, and the walk
                // continues.
                if(last==LAST_DYNAMIC_ADDRESS){
                    last = next;
                    if(i+1>=occupiedSize){
                        if (next >= LAST_DYNAMIC_ADDRESS) {
                            nextDynamicAddress = FIRST_DYNAMIC_ADDRESS;
                            if(nextDynamicAddress+1>LAST_DYNAMIC_ADDRESS){
                                return -1;
                            }
                            nextDynamicAddress+=1;
                            return nextDynamicAddress-1;
                        }
                        return next+1;
                    }
                    i+=1;
                    continue;
                }
                return last + 1;
            }
            i += 1;
        }
        // Reached when the walk ends on its first element. For example, {0x80FF} alone sets last
        // once, leaves the loop and returns -1.
        return -1;
    }


    // 从已占用地址中分配一个空闲的短地址，失败返回 -1
    public static synchronized int allocateShortAddress(List<Integer> occupied) {
        if (occupied == null || occupied.isEmpty()) {
            nextShortAddress = FIRST_SHORT_ADDRESS;
            if(nextShortAddress+1>LAST_SHORT_ADDRESS){
                return -1;
            }
            nextShortAddress+=1;
            return nextShortAddress-1;
        }

        int occupiedSize = occupied.size();
        if(occupiedSize>254){
            return -1;
        }
        Collections.sort(occupied, INTEGER_COMPARATOR);
        if (occupied.get(occupiedSize - 1) + 1 <= LAST_SHORT_ADDRESS) {
            return occupied.get(occupiedSize - 1) + 1;
        }
        Integer last = null;
        for (int i = 0; i < occupiedSize;) {
            if(last==null){
                last = occupied.get(i);
                i+=1;
                continue;
            }
            int index = i;
            Integer next = occupied.get(index);
            if((last+1)==next){
                last = next;
                if((i+1)>=occupiedSize){
                    if (next >= LAST_SHORT_ADDRESS) {
                        nextShortAddress = FIRST_SHORT_ADDRESS;
                        if(nextShortAddress+1>LAST_SHORT_ADDRESS){
                            return -1;
                        }
                        nextShortAddress+=1;
                        return  nextShortAddress-1;
                    }
                    return next+1;
                }
            }else{
                if(last==LAST_SHORT_ADDRESS){
                    last = next;
                    if(i+1>=occupiedSize){
                        if (next >= LAST_SHORT_ADDRESS) {
                            nextShortAddress = FIRST_SHORT_ADDRESS;
                            if(nextShortAddress+1>LAST_SHORT_ADDRESS){
                                return -1;
                            }
                            nextShortAddress+=1;
                            return nextShortAddress-1;
                        }
                        return next+1;
                    }
                    i+=1;
                    continue;
                }
                return last + 1;
            }
            i += 1;
        }
        return -1;
    }

    /**
     * Sorts in ascending numeric order. A null element throws NullPointerException when it is
     * unboxed.
     */
    public static class IntegerComparator implements Comparator<Integer> {
        @Override
        public int compare(Integer leftInt, Integer rightInt) {
            return compareValues(leftInt, rightInt);
        }

        public int compareValues(Integer leftInt, Integer rightInt) {
            if (leftInt > rightInt) {
                return 1;
            }
            if (leftInt < rightInt) {
                return -1;
            }
            return 0;
        }
    }

}
