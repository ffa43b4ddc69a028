/*
 * Reassembles a message sent as numbered notification frames and hands the result to a Ret.
 * parseDataReceived feeds each frame to unpack. unpack decodes the frame index and, on index 0,
 * the total length and version, then stores the body. lastIndex, maxLength, receivedLength and
 * frames carry state between calls, so frames must arrive in order starting at index 0. When the
 * bodies add up to exactly the announced length, the joined bytes become Ret.raw and the
 * subclass's getFrame picks what Ret.parse gets.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.smart.android.common.utils.L;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDataReceiver {

    public static final String TAG = "BaseReceiver";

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

    public int protocolVersion = 0;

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
            // The index is a varint with the least significant 7-bit group first: bytes 0x81 0x01
            // give 1 + (1 << 7) = 129.
            index |= ((tmp_byte & 127) << (index_pos * 7));
            if (((tmp_byte >> 7) & 1) == 0) break;
        }

        // Four bytes that all carry the continuation bit leave index_pos at 4 and reject the
        // frame.
        if (index_pos == 4) return STATUS_ERROR;

        int pos = index_pos + 1;

        if (index == 0) {
            // 首包：总长度，之后是版本字节
            for (; pos <= index_pos + 4 && pos < frame.length; pos++) {
                tmp_byte = frame[pos];
                length |= ((tmp_byte & 127) << ((pos - 1 - index_pos) * 7));
                if (((tmp_byte >> 7) & 1) == 0) break;
            }
            maxLength = length;
            receivedLength = 0;
            lastIndex = 0;

            // The counters are already reset above, even when this check rejects the header. The
            // header needs a terminated length varint plus the version byte at pos + 1.
            if (pos == index_pos + 5 || frame.length < pos + 2) return STATUS_ERROR;
            frames.clear();
            pos += 1;
            // The version is the high nibble, so header byte 0x10 gives protocolVersion 1.
            protocolVersion = (frame[pos] >> 4) & 0xF;
            pos += 1;
        }

        //非首包，并且包号不大于上一个包号
        if (index != 0 && index <= lastIndex) {
            // Indexes after 0 must increase, but gaps are not checked, so 1 followed by 3 is
            // accepted.
            L.e(TAG, "unpack: " + " something wrong " + "lastIndex = " + lastIndex + ", index = " + index);
            return STATUS_ERROR;
        }

        //除去头部的数据
        byte[] data = ByteUtils2.copyLength(frame, pos, frame.length - pos);
        receivedLength += data.length;
        lastIndex = index;
        frames.add(data);

        //数据还不够
        if (receivedLength < maxLength) return STATUS_WAIT;
        else if (receivedLength == maxLength) return STATUS_OK;
        return STATUS_OVERFLOW;
    }

    public Ret parseDataReceived(byte[] notification) {
        int status = unpack(notification);
        if (status == STATUS_OK) {
            L.d(TAG, "parseDataReceived: MTP_OK" + " start parse");
            Ret ret = new Ret();
            ret.version = protocolVersion;
            byte[] raw = ByteUtils2.joinByteArrays(frames);
            ret.raw = raw;
            if (raw == null || raw.length == 0) return ret;

            int firstByte = raw[0] & 0xFF;
            byte[] frame;
            frame = getFrame(firstByte);
            ret.parse(frame);
            return ret;
        } else if (status == STATUS_WAIT) {
            L.d(TAG, "parseDataReceived: " + "wait for next frame");
            return null;
        } else {
            L.e(TAG, "parseDataReceived: " + "something wrong");
            return null;
        }
    }

    /**
     * 获取解密回包的处理
     */
    public abstract byte[] getFrame(int firstByte);
}
