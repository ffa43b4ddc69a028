/*
 * Parses one packet of a bulk. It reads big-endian version, type, bulk index, packet index and
 * length, then copies exactly that many payload bytes into a new array.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.smart.android.common.utils.L;

import java.nio.ByteBuffer;

public class BulkDataRep extends BigDataBaseRep{

    public final String TAG = "BulkDataRep";

    public short bulkIndex;

    public short pkgIndex;

    public short pkgLen;

    public byte[] pkgValue;

    @Override
    public void parseRep(byte[] data) {
        // The header alone is eight bytes, so this check rejects a frame with an empty payload.
        if (data == null || data.length < 9) {
            success = false;
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        version = (buffer.get() & 0xff);
        if (version == DEFAULT_VERSION_V4) {
            type = (buffer.get() & 0xff);
            bulkIndex = buffer.getShort();
            pkgIndex = buffer.getShort();
            pkgLen = buffer.getShort();
            // The length is a signed short, so negatives fail here. Bytes past the stated length
            // are ignored.
            if (pkgLen >= 0 && buffer.remaining() >= pkgLen) {
                pkgValue = new byte[pkgLen];
                buffer.get(pkgValue);
                success = true;
            } else {
                success = false;
                L.d(TAG, "pkgLen not valid");
            }
        } else {
            success = false;
            L.d(TAG, "version not valid");
        }
    }
}
