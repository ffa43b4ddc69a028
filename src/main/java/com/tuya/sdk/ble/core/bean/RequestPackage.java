package com.tuya.sdk.ble.core.bean;

/**
 * One packet of a request to a v1 device.
 */
public class RequestPackage {
    private final byte[] data;

    public RequestPackage(int len) {
        data = new byte[len];
    }

    /**
     * Wraps the given array without a copy, so reversal changes the caller's array.
     */
    public RequestPackage(byte[] data) {
        this.data = data;
    }

    public int getLen() {
        return data.length;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Reverses the bytes in place.
     */
    public void reversalByteArray() {
        // An odd length leaves the middle byte in place: {1, 2, 3} becomes {3, 2, 1}.
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            byte b = data[i];
            data[i] = data[j];
            data[j] = b;
        }
    }
}
