/*
 * Parses the summary that opens a big-data transfer. It reads a fixed big-endian header: version,
 * type, a validity byte, a parse flag, total length, CRC32 and bulk length. From these it works
 * out how many bulks will follow. It fails on a short frame, a nonzero version, an invalid-data
 * flag or a nonpositive bulk length.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.smart.android.common.utils.L;

import java.nio.ByteBuffer;

public class BigDataSummaryRep extends BigDataBaseRep{

    public final String TAG = "BigDataSummaryRep";
    public final int FLAG_NEED_PARSE_DATA = 0x00;

    public int isDataValid;

    public boolean needParseData;

    // current total pkg len
    public int totalPkgLen;

    // current total pkg crc32
    public int totalPkgCRC32;

    // bulk len
    public short bulkLen;

    // bulk num
    public int bulkNum;

    public byte[] value;

    @Override
    public void parseRep(byte[] data) {
        // Fourteen bytes is the full header: four single bytes, two ints and one short.
        if (data == null || data.length < 14) {
            success = false;
            return;
        }
        // Keeps the caller's array itself, so later changes to it show here.
        value = data;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        version = (buffer.get() & 0xff);
        if (version == DEFAULT_VERSION_V4) {
            type = (buffer.get() & 0xff);
            isDataValid = (buffer.get() & 0xff);
            if (isDataValid == DATA_VALID_STATUS) {
                needParseData = (buffer.get() & 0xff)== FLAG_NEED_PARSE_DATA;
                totalPkgLen = buffer.getInt();
                totalPkgCRC32 = buffer.getInt();
                // A signed short, so a bulk length above 32767 reads as negative and fails the
                // check below.
                bulkLen = buffer.getShort();
                if (bulkLen <= 0) {
                    success = false;
                    L.d(TAG, "bulkLen not valid");
                    return;
                }
                // Ceiling division: a total of 1000 with bulks of 256 gives 3 remainder 232, so 4
                // bulks.
                bulkNum = totalPkgLen % bulkLen == 0 ? totalPkgLen / bulkLen : totalPkgLen / bulkLen + 1;
                success = true;
            } else {
                success = false;
                L.d(TAG, "data not valid");
            }
        } else {
            success = false;
            L.d(TAG, "version not valid");
        }
    }

}
