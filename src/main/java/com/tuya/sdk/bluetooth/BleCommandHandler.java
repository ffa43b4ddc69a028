package com.tuya.sdk.bluetooth;

import com.tuya.sdk.ble.core.packet.ISecretKey;

/**
 * A controller that holds the keys of its device's frames; the receivers ask it for the key of a
 * frame's security flag.
 */
public interface BleCommandHandler extends ISecretKey {
    /**
     * Another name for getSecretKey: the same flag gives the same key.
     */
    default byte[] getPacket(int flag) {
        return getSecretKey(flag);
    }
}
