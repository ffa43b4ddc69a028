package com.tuya.sdk.ble.core.bean;

/**
 * One packet of a request to a v1 device.
 */
public class RequestPackage {
    private final byte[] data;

    public RequestPackage(int len) {
        data = new byte[len];
    }

    public RequestPackage(byte[] data) {
        this.data = data;
    }

    public int getLen() {
        return data.length;
    }

    public byte[] getData() {
        return data;
    }
}
