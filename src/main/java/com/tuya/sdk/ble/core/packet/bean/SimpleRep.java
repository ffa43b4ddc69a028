/*
 * status is true only when the first payload byte is 0. An empty payload throws, is printed, and
 * leaves success unset.
 */
package com.tuya.sdk.ble.core.packet.bean;

public class SimpleRep extends Reps {
    @Override
    public void parseRep(byte[] data) {
        try {
            int status = data[0] & 0xff;
            this.status = status == 0;
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean status;
}
