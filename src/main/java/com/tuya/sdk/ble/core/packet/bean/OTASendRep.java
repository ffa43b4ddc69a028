/*
 * Stores byte 0 as type. For type 0 or 1, byte 1 becomes state and success is set. Other types
 * leave state unchanged.
 */
package com.tuya.sdk.ble.core.packet.bean;

public class OTASendRep extends Reps {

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
