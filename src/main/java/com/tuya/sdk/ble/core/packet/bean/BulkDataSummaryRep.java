/*
 * Parses the summary sent before each bulk: status, bulk index, bulk length, packet length and a
 * two-byte CRC16. It derives how many packets the bulk holds and fails on a short frame, a nonzero
 * version or a nonpositive packet length.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.smart.android.common.utils.L;

import java.nio.ByteBuffer;

public class BulkDataSummaryRep extends BigDataBaseRep {

    public final String TAG = "BulkDataSummaryRep";

    public short bulkIndex;
    public int status;

    // current bulk len
    public int bulkLen;

    // the bulk have pkg num
    public int pkgNum;

    public int pkgLen;

    public byte[] crc16;

    @Override
    public void parseRep(byte[] data) {
        // Eleven bytes covers three single bytes, four shorts' worth of fields and the CRC.
        if (data == null || data.length < 11) {
            success = false;
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        version = (buffer.get() & 0xff);
        if (version == DEFAULT_VERSION_V4) {
            type = (buffer.get() & 0xff);
            status = (buffer.get() & 0xff);
            bulkIndex = buffer.getShort();
            // The short is sign-extended into an int, so lengths above 32767 come out negative.
            bulkLen = buffer.getShort();
            pkgLen = buffer.getShort();
            if (pkgLen <= 0) {
                success = false;
                L.d(TAG, "pkgLen not valid");
                return;
            }
            // Ceiling division: a 1000-byte bulk in 128-byte packets gives 7 remainder 104, so 8
            // packets.
            pkgNum = bulkLen % pkgLen == 0 ? bulkLen/pkgLen : bulkLen/pkgLen + 1;
            // The CRC bytes are stored as read and are not checked here.
            crc16 = new byte[2];
            buffer.get(crc16);
            success = true;
        } else {
            success = false;
            L.d(TAG, "version not valid");
        }
    }

}
