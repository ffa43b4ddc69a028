/*
 * Reassembles numbered notification frames and decrypts the completed message for PacketDecoder
 * callers. unpack keeps lastIndex, maxLength, receivedLength and frames across calls. From frame 0
 * it reads the index, total length and a header byte, with keyVersion in the high nibble and
 * packetType in the low nibble, so frames must come in order from index 0. Once the bodies reach
 * the announced length, parseDataReceived fetches the key for keyVersion from keyProvider and
 * decrypts the joined bodies with BleCryptoUtil. It then drops the first two plaintext bytes and
 * returns the rest, padded with 0xFF to 260 bytes. getKeyRequest asks keyProvider for packet 5.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class V1PlusReceiver implements PacketDecoder {
    public static final String TAG = "V1PlusDataReceiver";
    public BleCommandHandler keyProvider;
    public final int STATUS_OK = 0;
    public final int STATUS_WAIT = 1;
    public final int STATUS_ERROR = 2;
    public final int STATUS_OVERFLOW = 3;

    //上一个包的序号
    public int lastIndex = 0;
    //需要接受的长度 总长度
    public int maxLength = 0;
    //已经接受的总长度
    public int receivedLength = 0;

    public List<byte[]> frames = new ArrayList<>();

    public int keyVersion = 0;
    public int packetType = 0;


    public V1PlusReceiver(BleCommandHandler keyProvider) {
        this.keyProvider = keyProvider;
    }

    @Override
    public byte[] getKeyRequest() {
        return keyProvider.getPacket(5);
    }


    /**
     * 解析包 并缓存frame
     */
    private int unpack(byte[] frame) {
        int newRespLength = STATUS_ERROR;
        if (frame == null || frame.length == 0) {
            return newRespLength;
        }

        int index = 0;
        int length = 0;
        int index_pos;
        int tmp_byte;

        // 包序：每字节低7位，最高位为继续标志
        for (index_pos = 0; index_pos < 4 && index_pos < frame.length; index_pos++) {
            tmp_byte = frame[index_pos];
            index |= ((tmp_byte & 127) << (index_pos * 7));
            if (((tmp_byte >> 7) & 1) == 0) break;
        }

        // Four bytes that all carry the continuation bit reject the frame.
        if (index_pos == 4) return STATUS_ERROR;

        int pos = index_pos + 1;

        if (index == 0) {
            // 首包：总长度，之后是版本与类型字节
            for (; pos <= index_pos + 4 && pos < frame.length; pos++) {
                tmp_byte = frame[pos];
                length |= ((tmp_byte & 127) << ((pos - 1 - index_pos) * 7));
                if (((tmp_byte >> 7) & 1) == 0) break;
            }
            maxLength = length;
            receivedLength = 0;
            lastIndex = 0;

            // The counters are reset before this check. The header needs a terminated length
            // varint and the header byte at pos + 1.
            if (pos == index_pos + 5 || frame.length < pos + 2) return STATUS_ERROR;
            frames.clear();
            pos += 1;
            keyVersion = (frame[pos] >> 4) & 0xF;
            packetType = frame[pos] & 0xF;
            pos += 1;
        }

        //非首包，并且包号不大于上一个包号
        if (index != 0 && index <= lastIndex) {
            // Indexes after 0 must increase, though gaps pass, so 1 followed by 3 is accepted.
            L.e(TAG, "unpack: " + " something wrong " + "lastIndex = " + lastIndex + ", index = " + index);
            return STATUS_ERROR;
        }

        //除去头部的数据
        byte[] data = ByteUtils2.copyLength(frame, pos, frame.length - pos);
        receivedLength += data.length;
        lastIndex = index;
        frames.add(data);
        L.i(TAG, "index = " + index + "," + "maxLength = " + maxLength + ", receLength = " + receivedLength + ",tempLength = " + data.length);

        //数据还不够
        if (receivedLength < maxLength) return STATUS_WAIT;
        else if (receivedLength == maxLength) return STATUS_OK;
        // More bytes than announced gives STATUS_OVERFLOW, which parseDataReceived handles like an
        // error.
        return STATUS_OVERFLOW;
    }

    public byte[] assembleFrames() {
        return ByteUtils2.joinByteArrays(frames);
    }

    @Override
    public byte[] parseDataReceived(byte[] frame) {
        int status = unpack(frame);
        if (status == STATUS_OK) {
            L.w(TAG, "parseDataReceived: MTP_OK" + " start parse");
            byte[] rawFrames = ByteUtils2.joinByteArrays(frames);
            int version = keyVersion;
            // The key is chosen by the keyVersion nibble of frame 0, not by the fixed 5 that
            // getKeyRequest uses.
            byte[] key = keyProvider.getPacket(version);
            byte[] raw = BleCryptoUtil.decryptBytes(rawFrames, key);
            // A failed or too-short decryption returns 260 bytes of 0xFF rather than null. Waiting
            // and framing errors, by contrast, return null.
            if (raw == null || raw.length <= 4) {
                L.e(TAG, "parseDataReceived: decrypt error = " + ByteHexFormatter.toHexString(raw));
                byte[] teoReturns = new byte[260];
                Arrays.fill(teoReturns, (byte) 0xFF);//无效的数据
                return teoReturns;
            }
            ByteBuffer buffer = ByteBuffer.wrap(raw);
            buffer.get(new byte[2]);// 跳过前 2 byte
            // comm and ctrl are plaintext bytes 2 and 3, so res equals the plaintext minus its
            // first two bytes.
            int comm = buffer.get() & 0xFF;
            int ctrl = buffer.get() & 0xFF;
            byte[] ctrlBytes = new byte[2];
            ctrlBytes[0] = (byte) comm;
            ctrlBytes[1] = (byte) ctrl;
            byte[] data = ByteUtils2.copyLength(raw, 4, raw.length - 4);
            byte[] res = ByteUtils2.concatBytes(ctrlBytes, data);
            if (res.length > 260) {
                L.e(TAG, "parseDataReceived: data too long, length = " + res.length);
                return null;
            }
            // 补 0xFF 到 260 字节
            byte[] allLastBytes = new byte[260 - res.length];
            Arrays.fill(allLastBytes, (byte) 0xFF);
            byte[] resData = ByteUtils2.concatBytes(res, allLastBytes);
            return resData;
        } else if (status == STATUS_WAIT) {
            L.d(TAG, "parseDataReceived: " + "wait for next frame");
            return null;
        }
        L.e(TAG, "parseDataReceived: " + "something wrong");
        return null;
    }
}
