/*
 * Transport hooks WriteWorker calls: onBeforeWrite once per request, then one write per packet,
 * and a true return starts the worker's wait.
 */
package com.tuya.sdk.bluetooth;

import java.util.UUID;

public interface WriteCallback {
    void onBeforeWrite();

    boolean writeWithoutResponse(UUID serviceUuid, UUID characterUuid, byte[] value);

    boolean writeWithResponse(UUID serviceUuid, UUID characterUuid, byte[] value);
}
