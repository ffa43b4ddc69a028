package com.tuya.sdk.sigmesh.transport;

/**
 * A mesh application key and its global index.
 */
public class ApplicationKey {

    private final int keyIndex;
    private final byte[] key;

    public ApplicationKey(int keyIndex, byte[] key) {
        this.keyIndex = keyIndex;
        this.key = key;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public byte[] getKey() {
        return key;
    }
}
