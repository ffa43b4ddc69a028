/*
 * Reads a one-byte state; only when it is 0 are the next 6 bytes read and stored as a hex string
 * in deviceRandom. A payload that is too short throws and is printed, and success is not set.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.bluetooth.ByteUtils2;

import java.nio.ByteBuffer;

public class SecurityAuth1Rep extends Reps {
    @Override
    public void parseRep(byte[] data) {
        try {
            ByteBuffer bb = ByteBuffer.wrap(data);
            state = bb.get() & 0xff;
            if (state == 0) {
                byte[] btmp = new byte[6];
                bb.get(btmp);
                deviceRandom = ByteUtils2.bytesToHex(btmp);
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts at 1, so an unparsed response never reads as state 0.
     */
    public int state = 1;
    public String deviceRandom;
}
