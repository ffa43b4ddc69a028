package com.tuya.sdk.sigmesh.util;

/**
 * A mesh address (two big-endian bytes) for a proxy filter.
 */
public class AddressArray {

    private final byte[] address;

    public AddressArray(byte b1, byte b2) {
        this.address = new byte[]{b1, b2};
    }

    public byte[] getAddress() {
        return address;
    }
}
