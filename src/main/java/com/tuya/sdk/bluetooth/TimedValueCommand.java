/*
 * Builds a frame with a 3-byte head (03 0A, then the first data byte as flag), followed by value1
 * and value2 as big-endian ints and value3 as a single byte. Bit 0 of the flag decides whether
 * these values are written; otherwise they are zeroed. The command id defaults to 0xCA, and
 * responses match 0xCD.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.util.SecureUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimedValueCommand extends BaseSigMeshCommand {
    public static final int timeoutMs11 = 2000;
    public static int defaultCommandId = 0xCA; //202
    public static int responseId11 = 0xCD; //205
    public byte[] payload3;
    public int value1;
    public int value2;

    public int value3;

    public TimedValueCommand(byte[] data,int value1,int value2,int value3) {
        this(data,value1,value2,value3,defaultCommandId);
    }

    public TimedValueCommand(byte[] data,int value1,int value2,int value3,int commandId) {
        super(131072004, timeoutMs11, commandId, responseId11, null);
        this.payload3 = data;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
    }

    /**
     * Returns the static default 0xCA even when the constructor was given another id.
     */
    public int getCommandId5() {
        return defaultCommandId;
    }

    @Override
    public byte[] buildPayload() {
        addressKey = SecureUtils.deriveAddressKey(unicastAddress);
        byte[] head = new byte[3];
        head[0] = 0x03;
        head[1] = 0x0A;
        int flag = 0;
        // Null or empty data leaves the flag and head[2] at 0, so all value fields are sent as
        // zeros.
        if (payload3 != null && payload3.length > 0) {
            flag = payload3[0] & 0xFF;
            head[2] = payload3[0];
        }

        byte[] seconds = new byte[4];
        byte[] value4 = new byte[4];
        byte[] value5 = new byte[1];
        // Only bit 0 matters, so flag 0x03 writes the values and 0x02 zeroes them. value3 keeps
        // only its low byte, e.g. 300 becomes 0x2C.
        if (((flag ) & 0x01) == 1) {
            seconds = ByteUtils9.intToBytesBE(value1);
            value4 = ByteUtils9.intToBytesBE(value2);
            Arrays.fill(value5,(byte) value3);
        } else {
            Arrays.fill(seconds, (byte) 0);
            Arrays.fill(value4, (byte) 0);
            Arrays.fill(value5, (byte) 0);
        }
        List<byte[]> bytes = new ArrayList<>();
        bytes.add(head);
        bytes.add(seconds);
        bytes.add(value4);
        bytes.add(value5);

        return ByteUtils9.concatAll(bytes);
    }

    @Override
    public int getResponseId() {
        return responseId11;
    }


}
