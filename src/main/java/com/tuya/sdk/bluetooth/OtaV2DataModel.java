/*
 * Holds one firmware image for an OTA upgrade and cuts it into numbered data packets. The
 * constructor turns a dotted IP into four bytes and takes the image's MD5. Both go into the start
 * packet from buildOtaStartPackage. getResumeOffset checks how much the device already holds, and
 * setOffsetIndex2 moves the cursor there. Then buildDataPackage is called repeatedly until it
 * returns null. offset and packageIndex are shared state advanced by each packet.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.ble.core.packet.bean.OTAFileRep;
import com.tuya.smart.android.common.utils.L;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OtaV2DataModel {
    public static final String LOG_TAG = "tyble_OtaV2DataModel";

    public byte[] firmware;
    public int offset = 0;
    public int packetSize = 10;
    public int packageIndex;
    public byte[] ipBytes = new byte[]{0, 0, 0, 0};
    public int type;
    public byte[] md5;

    public OtaV2DataModel(int type, String ip, byte[] firmware) {
        this.type = type;
        this.packageIndex = 0;
        this.firmware = firmware;
        try {
            String[] p = ip.split("\\.");
            Arrays.fill(ipBytes, (byte) 0);
            for (int i = 0, len = p.length; i < len; i++) {
                ipBytes[3 - i] = (byte) Integer.parseInt((p[len - 1 - i]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md5 = md.digest(firmware);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call emits the next chunk and advances offset and packageIndex. Null means the whole
     * image has been sent. Packet layout: the type byte, then the index, the chunk length, the
     * chunk's CRC16 and the chunk itself.
     */
    public byte[] buildDataPackage() {
        if (offset >= firmware.length) {
            L.d(LOG_TAG, "getRequestPackage:  send Over");
            return null;
        } else {
            L.i(LOG_TAG, "getRequestPackage: index = " + packageIndex + ", offset = " + offset + ", length = " + firmware.length + ", percent = " + offset * 1.0f / firmware.length);
            byte[] buffer = ByteUtils2.copyLength(firmware, offset, packetSize);
            offset += buffer.length;

            byte[] index = ByteUtils3.toShortBytes(packageIndex);
            byte[] length = ByteUtils3.toShortBytes(buffer.length);

            byte[] crc16 = Crc16.crc16(buffer);
            packageIndex++;

            List<byte[]> list = new ArrayList<>();
            list.add(new byte[]{(byte) type});
            //包号
            list.add(index);
            //数据长度
            list.add(length);
            //包CRC
            list.add(crc16);
            //数据
            list.add(buffer);
            return ByteUtils2.joinByteArrays(list);
        }
    }

    /**
     * @param otaUiid 请求时的唯一标识
     */
    public byte[] buildOtaStartPackage(String otaUiid) {
        if (firmware == null) {
            return new byte[0];
        }

        List<byte[]> list = new ArrayList<>();
        list.add(new byte[]{(byte) type});
        // 这个请求的uuid 唯一标识
        list.add(ByteUtils.encodeUtf8(otaUiid));
        list.add(ipBytes);
        // 升级文件的md5
        list.add(md5);
        // 升级文件大小
        list.add(ByteUtils3.intToBytes(firmware.length));
        // 升级文件的CRC32
        list.add(ByteUtils3.intToBytes(Crc32Utils.crc32(firmware)));
        return ByteUtils2.joinByteArrays(list);
    }

    public int getResumeOffset(OTAFileRep info) {
        int packetOffset = 0;

        try {
            // The transfer resumes at alreadyLength only if the CRC32 of our own first
            // alreadyLength bytes matches the device's. On a mismatch, or an exception before the
            // offset is set, it starts from 0.
            int locationCrc = Crc32Utils.crc32(ByteUtils2.copyLength(firmware, 0, info.alreadyLength));
            packetOffset = info.alreadyLength;

            if (locationCrc != info.alreadyCRC32) {
                L.e(LOG_TAG, "getFileAccessIndex:  crc32 is not equal ，start from 0");
                packetOffset = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return packetOffset;
    }

    public int getPackageIndex() {
        return packageIndex;
    }

    public int getType() {
        return type;
    }

    public int getProgress() {
        if (packageIndex == 0) {
            return 0;
        }
        // The percent is truncated, so offset 512 of 2048 gives 25.
        return (int) (offset * 1.0f / firmware.length * 100);
    }

    /**
     * Sets the offset and restarts packet numbering at 0, so getProgress reads 0 until the next
     * packet is built.
     */
    public void setOffsetIndex2(int offsetIndex) {
        L.d(LOG_TAG, "setOffsetIndex() called with: offsetIndex = [" + offsetIndex + "]");
        this.offset = offsetIndex;
        this.packageIndex = 0;
    }

    public void setPacketSize(int packetSize) {
        // Sizes below 10 are raised to 10, so 4 becomes 10.
        this.packetSize = (packetSize < 10) ? 10 : packetSize;
    }

    public int getFirmwareLength() {
        return firmware.length;
    }
}
