/*
 * Reassembles an encrypted response sent as several frames, decrypts it, and returns a 260-byte
 * block of type, length and parameters padded with 0xFF. parseDataReceived feeds each frame to
 * unpack. Between calls unpack keeps the announced length, the bytes received, the last page
 * index, the collected pieces and the encryption nibble, so frames must reach one instance in
 * order. On completion, the nibble from page 0 selects the decryption key.
 */
package com.tuya.sdk.ble.core.packet.v1;

import com.tuya.sdk.ble.core.packet.ISecretKey;
import com.tuya.sdk.ble.core.utils.BLEUtil;
import com.tuya.sdk.ble.core.utils.ByteUtil;
import com.tuya.sdk.ble.core.utils.DataParser;
import com.tuya.smart.android.common.utils.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class V1PlusDataReceiver implements IV1ResponseReceiver {

    private final int MTP_OK = 0;
    private final int MTP_CONTINUE = 1;
    private final int MTP_FAIL = 2;
    private final int MTP_LENGTH_FAIL = 3;

    private ISecretKey key;

    public V1PlusDataReceiver(ISecretKey key) {
        this.key = key;
    }

    @Override
    public byte[] getSessionKey() {
        return key.getSecretKey(5);
    }

    public byte[] getValue() {
        return ByteUtil.mergeByteList(receives);
    }

    private List<byte[]> receives = new ArrayList<>();

    private int lastIndex = 0;

    private static final String TAG = "V1PlusDataReceiver";

    @Override
    public byte[] parseDataReceived(byte[] receive) {
        int ret = unpack(receive);
        if (ret == MTP_OK) {

            L.w(TAG, "parseDataReceived: MTP_OK start parse");
            byte[] encryptData = ByteUtil.mergeByteList(receives);
            // The key is chosen by the high nibble of the page-0 header byte, not by the session
            // key.
            byte[] pwdKey = key.getSecretKey(f_encrypt);
            byte[] value = BLEUtil.bleAesDecryptNoAsc(encryptData, pwdKey);
            byte[] data;
            // A failed or too-short decryption yields a full 260-byte block of 0xFF rather than
            // null. Callers therefore see null only while frames are pending or after a framing
            // error.
            if (value == null || value.length <= 4) {
                L.e(TAG, "parseDataReceived: decrypt error = " + DataParser.bytesToString(value));
                byte[] b_fill = new byte[260];
                Arrays.fill(b_fill, (byte) 0xFF);
                return b_fill;
            } else {
                // Decrypted layout: a two-byte sequence number, type, length, then parameters from
                // offset 4. An 8-byte value gives type, length, 4 parameter bytes and 254 bytes of
                // 0xFF.
                ByteBuffer byteBuffer = ByteBuffer.wrap(value);

                byte[] b_sn = new byte[2];
                byteBuffer.get(b_sn);

                int type = byteBuffer.get() & 0xff;
                int length = byteBuffer.get() & 0xff;
                // The length byte is copied as decrypted; it is not checked against the number of
                // parameter bytes.
                byte[] param = ByteUtil.subByte(value, 4, value.length - 4);

                data = ByteUtil.mergeBytes(new byte[]{(byte) type, (byte) length}, param);
                int fill_length = 260 - data.length;
                // An oversized result also becomes a block of 0xFF instead of null.
                if (fill_length < 0) {
                    L.e(TAG, "parseDataReceived: data length out of range = " + data.length);
                    byte[] b_err = new byte[260];
                    Arrays.fill(b_err, (byte) 0xFF);
                    return b_err;
                }
                byte[] b_fill = new byte[fill_length];

                Arrays.fill(b_fill, (byte) 0xFF);
                return ByteUtil.mergeBytes(data, b_fill);
            }

        } else if (ret == MTP_CONTINUE) {
            L.d(TAG, "parseDataReceived: wait for next frame");
        } else {
            L.e(TAG, "parseDataReceived: something wrong");
        }
        return null;
    }

    private int PACKAGE_LENGTH = 0;
    private int PACKAGE_OFFSET = 0;
    private int f_encrypt = 0;
    private int f_index = 0;

    // Frame layout: varint page index; page 0 additionally carries a varint total length
    // followed by a byte holding the encryption flag (high nibble) and index (low nibble).
    private int unpack(byte[] receive) {
        byte b;
        int index;
        int total;
        int offSet = 0;
        if (receive == null || receive.length == 0) {
            return MTP_FAIL;
        }

        // Page index varint: up to four bytes of 7 bits each, least significant first; a byte with
        // a clear high bit ends it.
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

        // Page 0 carries a length varint and a header byte; 00 10 10 followed by payload gives
        // length 16, f_encrypt 1 and f_index 0.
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

            // The counters reset before validation, so a malformed page 0 still resets progress.
            PACKAGE_LENGTH = length;
            PACKAGE_OFFSET = 0;
            lastIndex = 0;
            // Four length bytes without a terminating clear high bit mean the varint is too long.
            if (frameIndex == index + 1 + 4) {
                return MTP_FAIL;
            }

            if (receive.length < frameIndex + 2) {
                return MTP_FAIL;
            }

            offSet = frameIndex + 1;
            receives.clear();
            f_encrypt = (byte) (((receive[offSet] & 0xff) >> 4) & 0x0f);
            f_index = (byte) (receive[offSet] & 0x0f);

            offSet += 1;
        }

        // Nonzero pages must exceed the previous index; page 2 arriving after page 2 fails.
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

        // Completion needs the byte count to equal the announced length exactly; going past it
        // returns MTP_LENGTH_FAIL.
        if (PACKAGE_OFFSET < PACKAGE_LENGTH) {
            return MTP_CONTINUE;
        } else if (PACKAGE_OFFSET == PACKAGE_LENGTH) {
            return MTP_OK;
        } else {
            return MTP_LENGTH_FAIL;
        }
    }
}
