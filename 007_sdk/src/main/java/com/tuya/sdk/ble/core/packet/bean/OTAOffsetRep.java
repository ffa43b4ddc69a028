/*
 * Parses an upgrade offset reply into a type byte and, for types 0 and 1, an int offset.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.bluetooth.ByteCodec;
import com.tuya.sdk.bluetooth.ByteUtil;

/**
 * OTAOffsetRep
 * 升级偏移量返回
 */
public class OTAOffsetRep extends Reps {

    public int type;
    public int offset;

    @Override
    public void parseRep(byte[] data) {
        try {
            type = data[0] & 0xFF;
            // For other types, offset and success stay unchanged. The offset is built from the
            // bytes after the type byte.
            if (type == 0 || type == 1) {
                byte[] offsetByte = ByteUtil.sliceBytes(data, 1, 4);
                offset = ByteCodec.bytesToInt(offsetByte);
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
