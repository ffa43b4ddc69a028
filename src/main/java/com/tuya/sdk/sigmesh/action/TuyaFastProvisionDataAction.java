/*
 * Packs the network and application keys given at construction into the fast-provisioning data
 * message, opcode 0xC4, which goes out through the fast proxy write and is answered with 0xC5.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.nio.ByteBuffer;

/**
 * Fast provisioning: the mesh's network key, then key index, flags and IV index (zero), the address 0xFFFF and three zero bytes, then the application key.
 */
public class TuyaFastProvisionDataAction extends VendorModelMessageAcked {

    private final static int mCompanyIdentifier = 0x07D0;
    protected static int OP_CODE = 0xc4;
    protected static int BACK_OP_CODE = 0xc5;

    private final byte[] netKey;
    private final byte[] appKey;

    public TuyaFastProvisionDataAction(byte[] netKey, byte[] appKey) {
        super(0x07D00004, mCompanyIdentifier, OP_CODE, BACK_OP_CODE, null);
        this.netKey = netKey;
        this.appKey = appKey;
    }

    @Override
    public byte[] assembleMessageParameters() {
        // The AID is set here too, because this override replaces the parent's step.
        mAid = SecureUtils.calculateK4(mAppKey);
        // The 12 fixed bytes are 7 zeros, then 0xFF 0xFF, then 3 zeros. With 16-byte keys the
        // payload is 16 + 12 + 16 = 44 bytes, sized exactly so nothing pads the end.
        return ByteBuffer.allocate(netKey.length + 12 + appKey.length).put(netKey).put(new byte[7])
                .put(new byte[]{(byte) 0xFF, (byte) 0xFF}).put(new byte[3]).put(appKey).array();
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
