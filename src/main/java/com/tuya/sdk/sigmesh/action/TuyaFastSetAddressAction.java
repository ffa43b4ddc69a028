/*
 * Sends one device its node address in a fast-provisioning vendor message, opcode 0xC2, over the
 * fast proxy write, and waits for 0xC3.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.nio.ByteBuffer;

/**
 * Fast provisioning: gives the device of this MAC its node address (answered with 0xC3); eight bytes, the MAC and the address, zero-padded.
 */
public class TuyaFastSetAddressAction extends VendorModelMessageAcked {

    private final static int mCompanyIdentifier = 0x07D0;
    protected static int OP_CODE = 0xc2;
    protected static int BACK_OP_CODE = 0xc3;

    private final byte[] mac;
    private final byte[] address;

    public TuyaFastSetAddressAction(byte[] mac, byte[] address) {
        super(0x07D00004, mCompanyIdentifier, OP_CODE, BACK_OP_CODE, null);
        this.mac = mac;
        this.address = address;
    }

    @Override
    public byte[] assembleMessageParameters() {
        mAid = SecureUtils.calculateK4(mAppKey);
        // A 6-byte MAC and a 2-byte address fill the 8 bytes exactly. Shorter parts leave zeros at
        // the end, and parts longer than 8 bytes together throw BufferOverflowException.
        return ByteBuffer.allocate(8).put(mac).put(address).array();
    }

    @Override
    protected CommandBean getCommandBean(String mac, byte[] mMessageParams, CommandBean.CommandType type) {
        // Routes the write to the fast proxy path instead of the default one.
        return getFastProxyCommand(mac, mMessageParams, type);
    }

    @Override
    public int getBackOpCode() {
        return BACK_OP_CODE;
    }
}
