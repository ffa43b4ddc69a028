/*
 * Reads a state byte. With state 0 and more than one byte left, the next byte must be 0, otherwise
 * success is set false. All bytes after it are then Base64-encoded into deviceCert.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.bluetooth.ByteUtils2;
import com.tuya.smart.android.common.utils.Base64;

import java.nio.ByteBuffer;

public class SecurityAuth2Rep extends Reps {
    @Override
    public void parseRep(byte[] data) {
        try {
            ByteBuffer bb = ByteBuffer.wrap(data);
            state = bb.get() & 0xff;
            if (state == 0) {
                int remaining = bb.remaining();
                if (remaining > 1) {
                    int enc = bb.get() & 0xff;
                    if (enc != 0) {
                        success = false;
                        return;
                    }
                    // remaining was taken before the enc byte was read, so subtracting one takes
                    // exactly the rest: 1 state, 1 enc and 300 cert bytes give remaining 301 and
                    // btmp 300.
                    byte[] btmp = new byte[remaining - 1];
                    bb.get(btmp);
                    deviceCert = ByteUtils2.bytesToUtf8(Base64.encodeBase64(btmp));
                }
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int state = 1;
    /**
     * Stays empty when state is non-zero or only the state byte plus at most one more byte
     * arrived.
     */
    public String deviceCert = "";
}
