/*
 * Fragments the first length bytes of data into frames no larger than maxPacketSize. Each frame
 * starts with its varint index. Frame 0 also carries the varint total length and a version byte,
 * matching the header that the receivers' unpack parses.
 */
package com.tuya.sdk.bluetooth;

import java.util.ArrayList;
import java.util.List;

/**
 * 包拆分
 */
public class PacketSplitter {
    public static byte[][] splitIntoPackets(int packetVersion, byte[] data, int length, int maxPacketSize) {
        int MAX_PACKET_SIZE = 20;
        // A limit below 20 is raised to 20.
        if (maxPacketSize < MAX_PACKET_SIZE) {
            maxPacketSize = MAX_PACKET_SIZE;
        }
        // Null data or a negative length produces no frames.
        if (data == null || length < 0) {
            return new byte[0][];
        }
        // A length past the end of data is clipped to data.length.
        if (data.length <= length) {
            length = data.length;
        }
        data = ByteUtils2.copyLength(data, 0, length);
        int index = 0;
        int dataIndex = 0;
        List<byte[]> result = new ArrayList<>();
        while (true) {
            byte[] prefix = new byte[]{};
            // 包序
            prefix = ByteUtils2.concatBytes(prefix, encodeLength(index));
            // 首个包 加数据长度
            if (index == 0) {
                // The version byte that follows keeps packetVersion in its high nibble, where the
                // receivers read it back: version 1 gives 0x10.
                prefix = ByteUtils2.concatBytes(prefix, encodeLength(length));

                // 包版本，低4位为0
                prefix = ByteUtils2.concatBytes(prefix, new byte[]{(byte) (packetVersion << 4)});
            }
            // 拼接后面data
            byte[] nextData = ByteUtils2.copyLength(data, dataIndex, maxPacketSize - prefix.length);
            result.add(ByteUtils2.concatBytes(prefix, nextData));
            dataIndex += nextData.length;
            index += 1;
            // A zero length still produces one header-only frame.
            if (dataIndex >= length) {
                break;
            }
        }
        return ByteUtils2.listToArray(result);
    }

    public static byte[] encodeLength(int value) {
        byte[] result = new byte[]{};
        while (true) {
            int digit = value % 128;
            value = (value / 128);
            if (value > 0) {
                digit |= 128;
            }
            byte[] bytes = new byte[1];
            bytes[0] = (byte) digit;
            result = ByteUtils2.concatBytes(result, bytes);

            if (value <= 0) {
                break;
            }
        }
        return result;
    }
}
