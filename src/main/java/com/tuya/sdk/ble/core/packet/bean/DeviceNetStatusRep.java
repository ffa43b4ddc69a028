/*
 * Reads a device's network status reply, keeping its first byte as an unsigned status.
 */
package com.tuya.sdk.ble.core.packet.bean;

public class DeviceNetStatusRep extends Reps {
    public int status;

    @Override
    public void parseRep(byte[] result) {
        try {
            // Masking with 0xff keeps high bytes positive, e.g. 0xF0 gives 240 rather than -16.
            status = result[0] & 0xff;
            success = true;
        } catch (Exception e) {
            // An empty or null array throws before success is set, so this method leaves it
            // unchanged.
            e.printStackTrace();
        }
    }
}
