package com.tuya.sdk.ble.core.packet;

import com.tuya.sdk.ble.core.utils.ByteUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits data into frames of at most FRAME_SIZE bytes, each led by a variable-length frame index.
 */
public class Packer {


    public static final int FRAME_SIZE = 20;

    /**
     * generate the byte stream,
     * <p>
     *
     * @param version  byte stream type
     * @param data     byte stream data
     * @param dataSize data size
     * @return byte[][] , over the limit size separate frame
     */
    public static byte[][] packet(int version, byte[] data, int dataSize) {
        return packet(version, data, dataSize, FRAME_SIZE);
    }

    /**
     * As above, with frames of frameSize bytes (the link's packet size) instead of 20.
     */
    public static byte[][] packet(int version, byte[] data, int dataSize, int frameSize) {

        // Null data or a negative size gives no frames.
        if (data == null || dataSize < 0) {
            return new byte[0][];
        }

        // Only the first dataSize bytes are sent, capped at the data length.
        int pL = data.length > dataSize ? dataSize : data.length;
        byte[] pData = ByteUtil.subByte(data, 0, pL);

        int pIndex = 0;
        int offset = 0;

        List<byte[]> packages = new ArrayList<>();

        // A do-while always yields at least one frame, even for empty data.
        do {

            byte[] head = new byte[0];

            byte[] pkgIndex = variableLength(pIndex);
            head = ByteUtil.mergeBytes(head, pkgIndex);

            // The first frame also carries the total length and a byte with the version in its
            // high nibble, which leaves less room for data.
            if (pIndex == 0) {
                // only one time in the first head
                byte[] frameLength = variableLength(pL);

                byte bByte = (byte) (version << 4);
                head = ByteUtil.mergeBytes(head, frameLength);
                head = ByteUtil.mergeBytes(head, new byte[]{bByte});
            }

            int remindLength = frameSize - head.length;
            byte[] per = ByteUtil.subByte(pData, offset, remindLength);
            byte[] frame = ByteUtil.mergeBytes(head, per);
            packages.add(frame);
            offset += per.length;
            pIndex++;
        } while (offset < pL);

        return ByteUtil.byteListToArrays(packages);
    }

    /**
     * number transform to byte array
     *
     * @param number number
     * @return return the byte array
     */
    private static byte[] variableLength(int number) {
        int value = number;
        byte[] result = new byte[0];
        do {
            int per = value % 128;
            value = value / 128;
            if (value > 0) {
                per = 0x80 | per;
            }
            byte s = (byte) per;
            result = ByteUtil.mergeBytes(result, new byte[]{s});
        } while (value > 0);

        return result;
    }


}
