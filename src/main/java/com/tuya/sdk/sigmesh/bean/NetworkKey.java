package com.tuya.sdk.sigmesh.bean;

/**
 * A mesh network key and its global index.
 */
public class NetworkKey {

    private final int keyIndex;
    private final byte[] key;

    public NetworkKey(int keyIndex, byte[] key) {
        this.keyIndex = keyIndex;
        // The key array is held as given, not copied; changing the caller's array changes this
        // key.
        this.key = key;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public byte[] getKey() {
        return key;
    }
}
