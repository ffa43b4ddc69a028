package com.tuya.sdk.ble.core.packet;

public interface ISecretKey {

    /**
     * Returns the secret key for the given {@link SecurityFlag} value, used for encoding and decoding.
     */
    byte[] getSecretKey(int flag);
}
