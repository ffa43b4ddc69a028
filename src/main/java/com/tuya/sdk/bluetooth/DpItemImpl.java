/*
 * Parameterless get with opcode 0x8201 and reply 0x824E. encode returns null and only derives
 * sourceAddress from keyBytes, which CommandBase.initialize sets first.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.util.SecureUtils;

public class DpItemImpl extends CommandBase {
    public static final String ACTION_NAME = "GenericOnOffGetAction";

    public static final int OPCODE = 0x8201;

    public DpItemImpl() throws IllegalArgumentException {
        super();
    }

    @Override
    public int getOpcode() {
        return OPCODE;
    }

    @Override
    public int getResponseOpcode() {
        return 0x824E;
    }

    @Override
    public byte[] encode() {
        sourceAddress = SecureUtils.deriveKeyId(keyBytes);
        return null;
    }

}
