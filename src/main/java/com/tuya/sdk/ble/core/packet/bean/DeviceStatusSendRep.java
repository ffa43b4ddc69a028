/*
 * status is true only when the first byte is zero. An empty array throws, so success stays unset.
 */
package com.tuya.sdk.ble.core.packet.bean;

public class DeviceStatusSendRep extends Reps {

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
