/*
 * Vendor command with opcode 0xCA that expects response 0xCD; both go to the BaseSigMeshCommand
 * constructor with a fixed number, TIMEOUT_MS and null. buildPayload derives addressKey from
 * unicastAddress and returns exactly two bytes, 0x82 then 0x00.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.util.SecureUtils;

import java.nio.ByteBuffer;

public class OnOffDefaultGetAction extends BaseSigMeshCommand {
    /**
     * These statics are not final: the constructor and getResponseId read them, so reassigning one
     * changes later instances and all getResponseId calls.
     */
    public static int vendorOpcode = 0xCA;
    public static int responseOpcode = 0xCD;
    public static final int TIMEOUT_MS = 2000;
public OnOffDefaultGetAction(){
    super(131072004, TIMEOUT_MS, vendorOpcode, responseOpcode, null);
}

    @Override
    public byte[] buildPayload() {
        // addressKey is set from the key before the payload is returned.
        addressKey = SecureUtils.deriveKeyId(unicastAddress);
        ByteBuffer buffer = null;
        final byte a = (byte) 0x82;
        buffer = ByteBuffer.allocate(1 + 0x01);
        buffer.put(a);
        final byte b = (byte) 0x00;
        buffer.put(b);

        return buffer.array();
    }

    @Override
    public int getResponseId() {
        return responseOpcode;
    }
}
