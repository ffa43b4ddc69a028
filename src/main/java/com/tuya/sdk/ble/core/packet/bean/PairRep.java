/*
 * bindStatus is true when the first byte is 0 or 2. success is set for any value.
 */
package com.tuya.sdk.ble.core.packet.bean;

public class PairRep extends Reps {

    public boolean bindStatus;

    @Override
    public void parseRep(byte[] data) {
        try {
            bindStatus = (data[0] & 0xFF) == 0 || (data[0] & 0xFF) == 2;
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
