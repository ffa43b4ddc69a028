/*
 * Only when the state byte is 0 are the next 64 bytes read as a hex string into serverRandomSign.
 * A shorter payload throws before success is set.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.bluetooth.ByteUtils2;

import java.nio.ByteBuffer;

public class SecurityAuth3Rep extends Reps {
    @Override
    public void parseRep(byte[] data) {
        try {
            ByteBuffer bb = ByteBuffer.wrap(data);
            state = bb.get() & 0xff;
            if (state == 0) {
                byte[] btmp = new byte[64];
                bb.get(btmp);
                serverRandomSign = ByteUtils2.bytesToHex(btmp);
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to 1 so an unparsed response does not look like state 0.
     */
    public int state = 1;
    public String serverRandomSign;
}
