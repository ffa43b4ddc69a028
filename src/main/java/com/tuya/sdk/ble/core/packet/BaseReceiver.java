package com.tuya.sdk.ble.core.packet;

import com.tuya.sdk.bluetooth.AbstractDataReceiver;

/**
 * Reassembles the frames of a v2/v3 reply and decrypts it with the key that the reply's security
 * flag (its first byte) names.
 */
public abstract class BaseReceiver extends AbstractDataReceiver {

    abstract byte[] getSecretKey(int flag);

    /**
     * The frame hook hands back the key for the security flag that the reply's first byte carries.
     */
    @Override
    public byte[] getFrame(int firstByte) {
        return getSecretKey(firstByte);
    }
}
