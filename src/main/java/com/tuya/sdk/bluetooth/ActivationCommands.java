package com.tuya.sdk.bluetooth;

import java.util.UUID;

/**
 * A device's data sink on the GATT transport: notified values come in here, and the keys of its
 * security modes are read here (getSecretKey, from BleCommandHandler).
 */
public interface ActivationCommands extends BleCommandHandler {
    /**
     * Called with the service and characteristic the value came from.
     */
    void onDataReceived(UUID service, UUID characteristic, byte[] value);
}
