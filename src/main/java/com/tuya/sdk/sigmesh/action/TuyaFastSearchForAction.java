package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.nio.ByteBuffer;

/**
 * Fast provisioning: asks the devices of the default network for their node ids (answered with 0xC1); the parameters are the two given parts in four bytes, zero-padded.
 */
public class TuyaFastSearchForAction extends VendorModelMessageAcked {

    private final static int mCompanyIdentifier = 0x07D0;
    protected static int OP_CODE = 0xc0;
    protected static int BACK_OP_CODE = 0xc1;

    private final byte[] first;
    private final byte[] second;

    public TuyaFastSearchForAction(byte[] first, byte[] second) {
        super(0x07D00004, mCompanyIdentifier, OP_CODE, BACK_OP_CODE, null);
        this.first = first;
        this.second = second;
    }

    @Override
    public byte[] assembleMessageParameters() {
        // Recomputed on every assembly, so the AID always matches the app key set at send time.
        mAid = SecureUtils.calculateK4(mAppKey);
        // Both parts must fit in four bytes together, or put throws BufferOverflowException; a
        // shorter total leaves zeros at the end (2 + 1 bytes gives three bytes and one zero).
        return ByteBuffer.allocate(4).put(first).put(second).array();
    }

    @Override
    protected CommandBean getCommandBean(String mac, byte[] mMessageParams, CommandBean.CommandType type) {
        // The String mac names the link to send on; it is not part of the parameters.
        return getFastProxyCommand(mac, mMessageParams, type);
    }

    @Override
    public int getBackOpCode() {
        return BACK_OP_CODE;
    }
}
