/*
 * Parses a three-byte clear-data reply of version, type and status, and sets success only when the
 * length is exactly three and the version is zero.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.smart.android.common.utils.L;

import java.nio.ByteBuffer;

public class BigDataClearRep extends BigDataBaseRep {

    public final String TAG = "BigDataClearRep";

    public boolean status;

    @Override
    public void parseRep(byte[] data) {
        if (data == null || data.length != 3) {
            success = false;
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        version = (buffer.get() & 0xff);
        if (version == DEFAULT_VERSION_V4) {
            type = (buffer.get() & 0xff);
            // A zero byte means cleared, but success is still set for any status, so callers must
            // read both fields.
            status = ((buffer.get() & 0xff) == 0x00);
            success = true;
            L.d(TAG, "clear data success");
        } else {
            success = false;
            L.d(TAG, "version not valid");
        }
    }

}
