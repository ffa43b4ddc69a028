/*
 * Sends the fast-provisioning confirm as a vendor message with opcode 0xC5 and an empty payload,
 * through the fast proxy write rather than the proxy data-in one, and waits for opcode 0xC6.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.nio.ByteBuffer;

/**
 * Fast provisioning: asks the devices to confirm the provisioning data (answered with 0xC6); no parameters.
 */
public class TuyaFastConfirmProvisionAction extends VendorModelMessageAcked {

    private final static int mCompanyIdentifier = 0x07D0;
    protected static int OP_CODE = 0xc5;
    protected static int BACK_OP_CODE = 0xc6;

    public TuyaFastConfirmProvisionAction() {
        super(0x07D00004, mCompanyIdentifier, OP_CODE, BACK_OP_CODE, null);
    }

    @Override
    public byte[] assembleMessageParameters() {
        // This replaces the parent's version whole, so the AID must be derived from the
        // application key here as well.
        mAid = SecureUtils.calculateK4(mAppKey);
        return new byte[0];
    }

    @Override
    protected CommandBean getCommandBean(String mac, byte[] mMessageParams, CommandBean.CommandType type) {
        return getFastProxyCommand(mac, mMessageParams, type);
    }

    @Override
    public int getBackOpCode() {
        return BACK_OP_CODE;
    }
}
