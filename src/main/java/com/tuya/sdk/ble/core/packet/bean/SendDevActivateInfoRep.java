package com.tuya.sdk.ble.core.packet.bean;

/**
 * A device's answer to one part of the activate info (code 27): 0 done, 1 send the next part,
 * 2 part error, 3 unknown error.
 */
public class SendDevActivateInfoRep extends Reps {
    public int status;

    @Override
    public void parseRep(byte[] data) {
        try {
            // Any status byte counts as parsed; an empty payload throws and leaves success false.
            status = data[0] & 0xff;
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
