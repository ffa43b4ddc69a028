/*
 * Wraps a byte array and reports its first byte.
 */
package com.tuya.sdk.bluetooth;

public class BytePayload {

    public byte[] data;

    public BytePayload(byte[] data) {
        this.data = data;
    }

    /**
     * The byte is signed, so a leading 0xFF also returns -1, the same as for empty data.
     */
    public int firstByte() {
        if (data == null || data.length == 0) {
            return -1;
        }
        return data[0];
    }

    public byte[] getData() {
        return data;
    }
}
