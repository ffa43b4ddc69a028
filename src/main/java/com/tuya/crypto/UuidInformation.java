package com.tuya.crypto;

import java.util.UUID;

/**
 * Bluetooth SIG assigned numbers that the OTA reads: the Device Information service and its
 * Firmware Revision String characteristic.
 */
public enum UuidInformation {
    SERVICE_DEVICE_INFORMATION(0x180A), CHARACTERISTIC_FIRMWARE(0x2A26);

    private final UUID value;

    UuidInformation(int shortUuid) {
        // Fills the SIG base UUID, so 0x180A becomes 0000180a-0000-1000-8000-00805f9b34fb.
        this.value = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    public UUID getValue() {
        return value;
    }
}
