/*
 * status is true only for a zero first byte. success is set whenever a byte exists.
 */
package com.tuya.sdk.ble.core.packet.bean;

public class ResetRep extends Reps {

    public boolean status;

    @Override
    public void parseRep(byte[] data) {
        try {
            status = (data[0] & 0xFF) == 0;
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
