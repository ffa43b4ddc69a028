/*
 * Write channel SendWorkerThread uses: a state check, then frame writes with or without response.
 */
package com.tuya.sdk.ble.core.sender;

import java.util.UUID;

public interface IWriter {
    void checkStateLock();

    boolean writeFrame(UUID serviceUuid, UUID characterUuid, byte[] frame);

    boolean writeFrameNoResponse(UUID serviceUuid, UUID characterUuid, byte[] frame);
}
