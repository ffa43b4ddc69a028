/*
 * Reassembles a response sent as several frames and returns it as a 260-byte block once the
 * announced length has arrived. Each frame goes through parseDataReceived, which calls unpack.
 * Between calls unpack keeps the expected length, the bytes received, the last page index and the
 * collected payload pieces. Frames of one response must therefore reach one instance in order. A
 * page-0 frame resets this state and starts a new response.
 */
package com.tuya.sdk.ble.core.packet.v1;

import com.tuya.sdk.ble.core.packet.ISecretKey;
import com.tuya.sdk.ble.core.utils.ByteUtil;
import com.tuya.smart.android.common.utils.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class V1DataReceiver implements IV1ResponseReceiver {

    /**
     * Result codes of unpack; only MTP_OK yields a value, and every other code makes
     * parseDataReceived return null.
     */
    private final int MTP_OK = 0;
    private final int MTP_CONTINUE = 1;
    private final int MTP_FAIL = 2;
    private final int MTP_LENGTH_FAIL = 3;

    private ISecretKey key;
    public V1DataReceiver(ISecretKey key) {
        this.key = key;
    }

    @Override
    public byte[] getSessionKey() {
        return key.getSecretKey(5);
    }

    /**
     * Concatenates the pieces gathered so far, so before completion it returns a partial payload.
     */
    public byte[] getValue() {
        return ByteUtil.mergeByteList(receives);
    }

    private List<byte[]> receives = new ArrayList<>();

    private int lastIndex = 0;

    private static final String TAG = "BaseReceiver";

    @Override
    public byte[] parseDataReceived(byte[] receive) {
        int ret = unpack(receive);
        if (ret == MTP_OK) {

            L.w(TAG, "parseDataReceived: MTP_OK start parse");
            byte[] value = ByteUtil.mergeByteList(receives);

            // The result is the type byte, a length byte and the payload, padded with 0xFF to 260
            // bytes; a 10-byte payload gives 12 bytes plus 248 of padding. Only the low eight bits
            // of the length are kept.
            byte[] data = ByteUtil.mergeBytes(new byte[]{(byte) f_type, (byte) value.length}, value);
            int fill_length = 260 - data.length;
            if (fill_length < 0) {
                L.e(TAG, "parseDataReceived: data length out of range = " + data.length);
                return null;
            }
            byte[] b_fill = new byte[fill_length];

            Arrays.fill(b_fill, (byte) 0xFF);
            return ByteUtil.mergeBytes(data, b_fill);
        } else if (ret == MTP_CONTINUE) {

            L.d(TAG, "parseDataReceived: wait for next frame");

            return null;

        } else {

            L.e(TAG, "parseDataReceived: something wrong");

            return null;
        }
    }

    private int PACKAGE_LENGTH = 0;

    private int PACKAGE_OFFSET = 0;

    private int f_type = 0;

    private int f_index = 0;

    // Frame layout: varint page index; page 0 additionally carries a varint total length
    // followed by a byte holding type (high nibble) and index (low nibble).
    private int unpack(byte[] receive) {
        byte b;
        int index;
        int total;
        int offSet = 0;
        if (receive == null || receive.length == 0) {
            return MTP_FAIL;
        }

        // Reads the page index as a 7-bit varint of up to four bytes, least significant first:
        // 0x81 0x01 gives 1 + (1 << 7) = 129 and leaves offSet at 2.
        for (index = 0, total = 0; index < 4 && index < receive.length; ++index) {
            b = receive[index];
            total |= (b & 0x7F) << (index * 7);
            if (((b >> 7) & 0x1) == 0) {
                break;
            }
        }

        if (index == 4) {
            return MTP_FAIL;
        }
        offSet = index + 1;

        // Page 0 example: 00 05 21 AA BB CC DD EE gives length 5, type 2, f_index 1 and a 5-byte
        // payload, so unpack returns MTP_OK at once.
        if (total == 0) {
            int frameIndex = index + 1;
            int length = 0;
            for (int i = 0; i < 4 && frameIndex < receive.length; ++i, ++frameIndex) {
                b = receive[frameIndex];
                length |= (b & 0x7F) << (i * 7);
                if (((b >> 7) & 0x1) == 0) {
                    break;
                }
            }

            // The counters are reset before the checks below, so a rejected page 0 still discards
            // the earlier progress.
            PACKAGE_LENGTH = length;
            PACKAGE_OFFSET = 0;
            lastIndex = 0;
            // The loop stops early only on a byte with a clear high bit; using all four bytes
            // means the length varint was too long.
            if (frameIndex == index + 1 + 4) {
                return MTP_FAIL;
            }

            if (receive.length < frameIndex + 2) {
                return MTP_FAIL;
            }

            offSet = frameIndex + 1;
            receives.clear();
            f_type = (byte) (((receive[offSet] & 0xff) >> 4) & 0x0f);
            f_index = (byte) (receive[offSet] & 0x0f);

            offSet += 1;
        }

        // Later pages need a strictly larger index than the previous one; gaps are not detected.
        if (total != 0 && total <= lastIndex) {

            L.e(TAG, "unpack:  something wrong lastIndex = " + lastIndex + ", index = " + total);
            return MTP_FAIL;
        }

        byte[] temp = ByteUtil.subByte(receive, offSet, (receive.length - offSet));

        PACKAGE_OFFSET += temp.length;
        lastIndex = total;
        receives.add(temp);

        L.i(TAG, "index = " + total +
                ",maxLength = " + PACKAGE_LENGTH +
                ", receLength = " + PACKAGE_OFFSET +
                ",tempLength = " + temp.length);

        // Receiving more bytes than announced is a length failure, not a completion.
        if (PACKAGE_OFFSET < PACKAGE_LENGTH) {
            return MTP_CONTINUE;
        } else if (PACKAGE_OFFSET == PACKAGE_LENGTH) {
            return MTP_OK;
        } else {
            return MTP_LENGTH_FAIL;
        }
    }
}
