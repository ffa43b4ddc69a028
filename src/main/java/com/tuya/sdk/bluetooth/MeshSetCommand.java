/*
 * Builds the parameter bytes of a set message: a 2-byte mesh address, a 2-byte transaction id and
 * the value, all byte-swapped from their source arrays. It answers with a fixed vendor opcode and
 * response opcode; sending is left to the ConfigMessage base.
 */
package com.tuya.sdk.bluetooth;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Set message carrying a mesh address, a transaction id and a value.
 * Values that fit in 16 bits are sent as a short payload, others as a long payload.
 */
public class MeshSetCommand extends ConfigMessage {

    /**
     * 6 = 2 address + 2 tid + 2 value bytes; 8 widens the value to 4 bytes.
     */
    public static final int SHORT_PAYLOAD_SIZE = 6;
    public static final int LONG_PAYLOAD_SIZE = 8;
    public static final int VENDOR_OPCODE = 0x803D;

    public byte[] meshAddress;
    public int value;
    public int tid;


    public MeshSetCommand(String address, byte[] meshAddress, int value, int tid, MeshCallbacks.SendCallback callback, MeshMessageContext messageContext) {
        super(address, callback, messageContext);
        this.meshAddress = meshAddress;
        this.value = value;
        this.tid = tid;
    }

    /**
     * Leaves meshAddress null, so getParameters throws NullPointerException unless the fields are
     * set first.
     */
    public MeshSetCommand() {
    }

    @Override
    public byte[] getParameters() {
        // meshAddress must hold at least two bytes; they are written swapped, index 1 then index
        // 0.
        byte[] tidBytes = ByteUtils7.intToBytes(tid);
        if (value >= -32768 && value <= 32767) {
            ByteBuffer shortTime = ByteBuffer.allocate(SHORT_PAYLOAD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            shortTime.put(meshAddress[1]);
            shortTime.put(meshAddress[0]);
            shortTime.put(tidBytes[1]);
            shortTime.put(tidBytes[0]);
            // Little-endian short: 300 (0x012C) is written 2C 01, and -1 is written FF FF.
            shortTime.putShort((short) value);
            return shortTime.array();
        } else {
            ByteBuffer longTime = ByteBuffer.allocate(LONG_PAYLOAD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            longTime.put(meshAddress[1]);
            longTime.put(meshAddress[0]);
            longTime.put(tidBytes[1]);
            longTime.put(tidBytes[0]);
            byte[] intBytes = new byte[4];
            intBytes[0] = (byte) ((value >> 24) & 0xff);
            intBytes[1] = (byte) ((value >> 16) & 0xff);
            intBytes[2] = (byte) ((value >> 8) & 0xff);
            intBytes[3] = (byte) (value & 0xff);
            // Each 16-bit half is written with its bytes swapped, high half first: 0x12345678
            // becomes 34 12 78 56, and 40000 (0x00009C40) becomes 00 00 40 9C.
            longTime.put(intBytes[1]);
            longTime.put(intBytes[0]);
            longTime.put(intBytes[3]);
            longTime.put(intBytes[2]);
            return longTime.array();
        }

    }

    @Override
    public int getOpcode() {
        return VENDOR_OPCODE;
    }

    @Override
    public int getResponseOpcode() {
        return 0x803E;
    }


}
