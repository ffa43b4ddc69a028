/*
 * Byte 0 is stored as type. Only when it is 0 or 1 is byte 1 stored as state and success set.
 */
package com.tuya.sdk.ble.core.packet.bean;

public class OTAResultRep extends Reps {

    public int type;
    public int state;

    @Override
    public void parseRep(byte[] data) {
        try {
            type = data[0] & 0xFF;
            // 只接受类型 0 和 1
            if (type == 0 || type == 1) {
                state = data[1] & 0xFF;
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
