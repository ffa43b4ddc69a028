/*
 * Decodes an upgrade resume response: byte 0 is the type, byte 2 the status, bytes 3–6 the payload
 * length and bytes 7–10 the payload CRC32, both read little-endian, and the payload starts at byte
 * 11.
 */
package com.tuya.sdk.ble.core.bean;

import com.tuya.sdk.bluetooth.ByteUtils2;
import com.tuya.sdk.bluetooth.ByteUtils3;
import com.tuya.sdk.bluetooth.Crc32Utils;

import java.util.Arrays;

public class OTA2AccessBean {
    public int type;
    public int status;
    public int alreadyIndex;
    public int alreadyCrc;
    public byte[] md5;

    public OTA2AccessBean(byte[] bytes) {
        try {
            this.type = bytes[0] & 0xff;
            this.status = bytes[2] & 0xFF;
            int dataLen = ByteUtils3.bytesToIntLE(bytes, 3);
            int crc = ByteUtils3.bytesToIntLE(bytes, 7);
            // With dataLen 24 the payload is bytes 11–34, giving md5 from bytes 11–26,
            // alreadyIndex from 27–30 and alreadyCrc from 31–34.
            byte[] picData = ByteUtils2.copyLength(bytes, 11, dataLen);
            int dataCrc = Crc32Utils.crc32(picData);
            // A CRC mismatch discards the payload: md5 becomes a single zero byte, alreadyIndex 0,
            // and alreadyCrc stays 0.
            if (dataCrc != crc) {
                md5 = new byte[1];
                alreadyIndex = 0;
            } else {
                md5 = ByteUtils2.copyLength(picData, 0, 0x10);
                alreadyIndex = ByteUtils3.bytesToIntLE(picData, 0x10);
                alreadyCrc = ByteUtils3.bytesToIntLE(picData, 0x14);
            }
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

    public int getAlreadyIndex() {
        return alreadyIndex;
    }

    public int getAlreadyCrc() {
        return alreadyCrc;
    }

    public byte[] getMd5() {
        return md5;
    }

    @Override
    public String toString() {
        return "OTA2AccessBean{" +
                "type=" + type +
                ", status=" + status +
                ", alreadyIndex=" + alreadyIndex +
                ", alreadyCrc=" + alreadyCrc +
                ", md5=" + Arrays.toString(md5) +
                '}';
    }
}
