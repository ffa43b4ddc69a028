/*
 * Writes bytes to a GATT characteristic, chosen by service and characteristic UUID, with or
 * without response.
 */
package com.tuya.sdk.bluetooth;

import java.util.UUID;

public interface BleWriter {
    public boolean writeCharacteristicNoResponse(UUID serviceUUID, UUID characterUUID, byte[] value);
    public boolean writeCharacteristic(UUID serviceUUID, UUID characterUUID, byte[] value);

    public void onPrepareWrite();
}
