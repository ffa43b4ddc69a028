/*
 * Cuts a payload into packets of at most PACKET_SIZE bytes. Each packet starts with its index as a
 * varint, and the first packet also carries dataSize as a varint and a type byte. The rest of each
 * packet takes the next payload bytes until dataSize is covered.
 */
package com.tuya.sdk.bluetooth;

import java.util.ArrayList;
import java.util.List;

public class PacketSplitter2 {

    public final static int PACKET_SIZE = 20;


    /**
     * @param dataType 数据类型
     * @param data     数据
     * @param dataSize 数据包真实大小，超过 data 长度时取 data 长度
     * @return 拆包后的二维数组
     */
    public static byte[][] split(int dataType, byte[] data, int dataSize) {

        if (dataSize < 0 || null == data) {
            return new byte[][]{};
        }

        dataSize = dataSize <= data.length ? dataSize : data.length;
        final byte[] dataBytes = ByteUtils7.slice(data, 0, dataSize);
        int index = 0, startPos = 0;
        List<byte[]> packets = new ArrayList<>();
        byte[] packet;
        // The do-while gives even an empty payload one header-only packet. With type 1 and
        // dataSize 40, the first header 0x00 0x28 0x10 leaves room for 17 bytes, and later headers
        // 0x01 and 0x02 leave room for 19 each, so 17 + 19 + 4 fill three packets.
        do {
            byte[] pv = ByteUtils7.concat(new byte[0], encodeVarint(index));
            // 首包需要加数据长度和类型
            if (index == 0) {
                // Only the low 4 bits of dataType survive the shift and byte cast.
                pv = ByteUtils7.concat(pv, encodeVarint(dataSize));
                // 类型放在高4位
                pv = ByteUtils7.concat(pv, new byte[]{(byte) (dataType << 4)});
            }
            // 本包可用数据长度
            int maxSize = PACKET_SIZE - pv.length;
            // 取出本包数据
            byte[] dv = ByteUtils7.slice(dataBytes, startPos, maxSize);
            // 包头 + 数据
            packet = ByteUtils7.concat(pv, dv);
            packets.add(packet);
            startPos = startPos + dv.length;
            index++;
        } while (startPos < dataSize);

        return ByteUtils7.toArray(packets);
    }

    /**
     * Emits low 7 bits first and sets the high bit while more bytes follow, so 300 becomes 0xAC
     * 0x02.
     */
    public static byte[] encodeVarint(int value) {
        byte[] result = new byte[]{};
        do {
            int num = value % 128; // 获取低7位
            value = value / 128; // 右移7位

            if (value > 0) {
                num |= 0x80; // 若还有剩余位，设置最高位为1
            }

            byte[] digit = new byte[]{(byte) num};
            result = ByteUtils7.concat(result, digit); // 添加当前字节到结果字节数组末尾
        } while (value > 0);
        return result;
    }

    public static void main(String[] args) {
    }
}
