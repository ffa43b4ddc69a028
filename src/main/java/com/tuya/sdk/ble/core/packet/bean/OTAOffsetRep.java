/*
 * Byte 0 is stored as type. Only for types 0 and 1 are the next four bytes converted by
 * ByteUtils3.bytesToInt into offset and success set. Any other type leaves offset unchanged.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.bluetooth.ByteUtils2;
import com.tuya.sdk.bluetooth.ByteUtils3;

public class OTAOffsetRep extends Reps {

    public int type;
    public int offset;

    @Override
    public void parseRep(byte[] data) {
        try {
            type = data[0] & 0xFF;
            // 只接受类型 0 和 1
            if (type == 0 || type == 1) {
                offset = ByteUtils3.bytesToInt(ByteUtils2.copyLength(data, 1, 4));
                success = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
