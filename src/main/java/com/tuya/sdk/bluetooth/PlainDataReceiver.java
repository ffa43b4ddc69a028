/*
 * Reassembles numbered notification frames and returns raw bytes through PacketDecoder. unpack
 * decodes each frame's index and appends the body to frames. On index 0 it also reads the total
 * length and a header byte: the high nibble becomes keyVersion and the low nibble packetType. The
 * counters and frames persist between calls, so frames must arrive in order starting at index 0.
 * When the bodies add up to exactly the announced length, parseDataReceived returns a fixed
 * 260-byte block; otherwise it returns null. getKeyRequest asks keyProvider for packet 5.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlainDataReceiver implements PacketDecoder {
    public static final String TAG = "BaseReceiver";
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

    /**
     * Holds the bodies of the message in progress. It is cleared only when a well-formed index-0
     * frame arrives and is read by assembleFrames.
     */
    public List<byte[]> frames = new ArrayList<>();

    public int keyVersion = 0;
    public int packetType = 0;


    public PlainDataReceiver(BleCommandHandler keyProvider) {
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
            // A header byte of 0x23 gives keyVersion 2 and packetType 3.
            packetType = frame[pos] & 0xF;
            pos += 1;
        }

        //非首包，并且包号不大于上一个包号
        if (index != 0 && index <= lastIndex) {
            // Indexes after 0 must increase, but gaps pass, so 1 followed by 3 is accepted.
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
        return STATUS_OVERFLOW;
    }

    /**
     * Returns whatever bodies are currently buffered, whether the message is complete or not.
     */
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
            int len = rawFrames.length;
            byte[] versionByte = new byte[2];
            versionByte[0] = (byte) version;
            // The length byte is the payload length cast to a byte.
            versionByte[1] = (byte) len;//长度
            byte[] teoReturns = ByteUtils2.concatBytes(versionByte, rawFrames);
            // The layout is keyVersion byte, length byte, payload, then 0xFF fill. For example, a
            // 10-byte payload with keyVersion 1 gives 01 0A, the ten bytes, and 248 bytes of 0xFF.
            if (teoReturns.length > 260) {
                L.e(TAG, "parseDataReceived: data too long, length = " + teoReturns.length);
                return null;
            }
            // 补 0xFF 到 260 字节
            byte[] allLastBytes = new byte[260 - teoReturns.length];
            Arrays.fill(allLastBytes, (byte) 0xFF);
            byte[] resData = ByteUtils2.concatBytes(teoReturns, allLastBytes);
            return resData;
        } else if (status == STATUS_WAIT) {
            L.d(TAG, "parseDataReceived: " + "wait for next frame");
            return null;
        }
        // Overflow and malformed frames end here with null, just like STATUS_WAIT, so callers see
        // only null.
        L.e(TAG, "parseDataReceived: " + "something wrong");
        return null;
    }
}
