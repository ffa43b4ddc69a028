/*
 * Encodes a list of decimal strings as 01, a count byte, then one byte per value. The command id
 * is 0xCC and the response id is 0xCD.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.util.SecureUtils;

import java.nio.ByteBuffer;
import java.util.List;

public class ValueListCommand extends BaseSigMeshCommand {
    public static int commandId7 = 0xCC; //204
    public static int responseId8 = 0xCD; //205
    public static final int timeoutMs8 = 2000;
    public List<String> values;

    public ValueListCommand(List<String> values) {
        super(131072004, timeoutMs8, commandId7, responseId8, null);
        this.values = values;
    }

    @Override
    public byte[] buildPayload() {
        addressKey = SecureUtils.deriveAddressKey(unicastAddress);
        // The buffer holds two header bytes plus one per value. Each value and the count keep only
        // their low byte, so ["1","300"] gives 01 02 01 2C. A non-numeric string throws
        // NumberFormatException.
        ByteBuffer buffer = ByteBuffer.allocate(values.size() + 2);

        buffer.put((byte)1);
        buffer.put(new byte[]{(byte) (values.size() & 0xFF)});
        for (String value : values) {
            buffer.put((byte)(Integer.parseInt(value) & 0xFF));
        }
        return buffer.array();
    }

    @Override
    public int getResponseId() {
        return responseId8;
    }


}
