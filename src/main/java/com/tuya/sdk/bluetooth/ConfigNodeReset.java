/*
 * Defines the node reset configuration message, with opcode 0x8049 and expected reply 0x804A; it
 * carries no parameters.
 */
package com.tuya.sdk.bluetooth;

/**
 * Message for resetting a node; it carries no parameters.
 */
public class ConfigNodeReset extends ConfigMessage {

    public static final int OPCODE = 0x8049;
    public static final int RESPONSE_OPCODE = 0x804A;

    public ConfigNodeReset(String dstAddress, MeshCallbacks.SendCallback callback, MeshMessageContext pduBuilder) {
        super(dstAddress, callback, pduBuilder);
    }

    public ConfigNodeReset() {
    }

    @Override
    public byte[] getParameters() {
        // buildFrom passes this null, not an empty array, to createMessage as the parameters.
        return null;
    }

    @Override
    public int getOpcode() {
        return OPCODE;
    }

    @Override
    public int getResponseOpcode() {
        return RESPONSE_OPCODE;
    }
}
