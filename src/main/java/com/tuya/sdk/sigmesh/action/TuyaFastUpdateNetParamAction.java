/*
 * Builds a vendor-model message whose parameters are just the company identifier, and creates its
 * command through getFastProxyCommand instead of the inherited path; the sent and expected reply
 * opcodes are both 0xc7.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.util.ByteHelper;
import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

public class TuyaFastUpdateNetParamAction extends VendorModelMessageAcked {

    private static final String TAG = "LightModeSetAction";

    private final static int mCompanyIdentifier = 0x07D0;
    protected static int OP_CODE = 0xc7;
    protected static int BACK_OP_CODE = 0xc7;


    public TuyaFastUpdateNetParamAction() {
        super(0x07D00004, mCompanyIdentifier, OP_CODE, BACK_OP_CODE, null);
    }

    @Override
    public byte[] assembleMessageParameters() {
        // mAid is recomputed from mAppKey with the mesh k4 function on every assembly.
        mAid = SecureUtils.calculateK4(mAppKey);
        return ByteHelper.intToByte2_LE(mCompanyIdentifier);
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
