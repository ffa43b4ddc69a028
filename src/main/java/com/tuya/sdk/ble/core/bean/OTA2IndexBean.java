/*
 * Decodes an upgrade index response: byte 0 is the type, byte 2 the status (byte 1 is skipped),
 * and a little-endian int read from byte 3 is the index. If the array is too short, the exception
 * is printed and unread fields stay 0.
 */
package com.tuya.sdk.ble.core.bean;

import com.tuya.sdk.bluetooth.ByteUtils3;

public class OTA2IndexBean {
    public int type;
    public int status;
    public int index;

    public OTA2IndexBean(byte[] bytes) {
        try {
            this.type = bytes[0] & 0xff;
            this.status = bytes[2] & 0xFF;
            this.index = ByteUtils3.bytesToIntLE(bytes, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "OTA2IndexBean{" +
                "type=" + type +
                ", status=" + status +
                ", index=" + index +
                '}';
    }
}
