/*
 * Static helpers that join, cut, split and reverse byte arrays. Each method allocates a new result
 * array and only reads its inputs, but each one handles null input in its own way.
 */
package com.tuya.sdk.bluetooth;

import java.util.List;

public class ByteArrayUtils3 {

    
    /**
     * Throws NullPointerException if either array is null; {1,2} and {3} give {1,2,3}.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        byte[] copy = new byte[first.length + second.length];
        System.arraycopy(first, 0, copy, 0, first.length);
        System.arraycopy(second, 0, copy, first.length, second.length);
        return copy;
    }

    
    /**
     * The first pass sums the element lengths to size the result, and the second copies each
     * element at a running offset. A null list gives an empty array, and a null element throws.
     */
    public static byte[] concatAll(List<byte[]> list) {
        byte[] result = new byte[0];
        if (list != null) {
            int start = 0;
            int length = 0;
            for (int i = 0; i < list.size(); i++) {
                length = length + list.get(i).length;
            }
            result = new byte[length];
            for (int i2 = 0; i2 < list.size(); i2++) {
                System.arraycopy(list.get(i2), 0, result, start, list.get(i2).length);
                start = start + list.get(i2).length;
            }
        }
        return result;
    }

    
    public static byte[] copyRange(byte[] original, int from, int to) {
        if (original == null) {
            return null;
        }
        // from is clamped into 0..length but to only against length, so a to below the clamped
        // start makes size negative and allocation throws. With length 5, from 2 and to 9: start
        // 2, size 3.
        int start = Math.max(Math.min(original.length, from), 0);
        int size = Math.min(original.length, to) - start;
        byte[] result = new byte[size];
        System.arraycopy(original, start, result, 0, size);
        return result;
    }

    
    public static byte[] slice(byte[] original, int from, int count) {
        if (original == null) {
            return new byte[0];
        }
        // A from past the end gives an empty result. With length 5, from 3 and count 4, the result
        // length is min(2, 4) = 2.
        int start = Math.min(from, original.length);
        byte[] result = new byte[Math.min(original.length - start, count)];
        System.arraycopy(original, start, result, 0, result.length);
        return result;
    }

    
    public static byte[][] chunk(byte[] original, int chunkSize) {
        if (original == null) {
            return null;
        }
        // res rounds the chunk count up: length 45 with size 20 gives 2 + 1 = 3 chunks of 20, 20
        // and 5 bytes, and an empty array gives none.
        int res = original.length % chunkSize == 0 ? 0 : 1;
        byte[][] chunks = new byte[(original.length / chunkSize) + res][];
        int remain = original.length;
        int i = 0;
        while (i < chunks.length) {
            byte[] data = new byte[Math.min(remain, chunkSize)];
            System.arraycopy(original, chunkSize * i, data, 0, data.length);
            chunks[i] = data;
            i++;
            remain -= chunkSize;
        }
        return chunks;
    }

    
    public static byte[] reverse(byte[] original) {
        if (original == null) {
            return null;
        }
        int i = 0;
        int i2 = original.length;
        byte[] data = new byte[i2];
        // i2 walks down from the last index while i walks up from 0, so original[0] lands in the
        // last slot.
        while (true) {
            i2--;
            if (i2 >= 0) {
                data[i2] = original[i];
                i = i + 1;
            } else {
                return data;
            }
        }
    }

    
    public static byte[][] toArray(List<byte[]> bytes) {
        if (bytes == null) {
            return new byte[0][];
        }
        byte[][] array = new byte[bytes.size()][];
        for (int i = 0; i < bytes.size(); i++) {
            array[i] = bytes.get(i);
        }
        return array;
    }
}
