/*
 * Builds the request for a node's composition data, sending opcode 0x8008 with a single parameter
 * byte of 0xff.
 */
package com.tuya.sdk.bluetooth;

/**
 * Message for getting the config composition data of a node.
 */
public class ConfigCompositionDataGet extends ConfigMessage {

    public static final int OPCODE = 0x8008;
    public static final int PAGE_ALL = 0xff;

    public ConfigCompositionDataGet(String dstAddress, MeshMessageContext pduBuilder, MeshCallbacks.SendCallback callback) {
        super(dstAddress, callback, pduBuilder);
    }

    @Override
    public byte[] getParameters() {
        // The only parameter is the page number PAGE_ALL, and casting 0xff to a byte gives the
        // value -1.
        return new byte[]{(byte) PAGE_ALL};
    }

    @Override
    public int getOpcode() {
        return OPCODE;
    }


    @Override
    public int getResponseOpcode() {
        return 0x02;
    }
}
