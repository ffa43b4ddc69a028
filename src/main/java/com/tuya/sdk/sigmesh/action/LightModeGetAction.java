/*
 * Builds a vendor-model get message with opcode 0xCC and reply opcode 0xCD, handing everything to
 * VendorModelMessageAcked with a null payload.
 */
package com.tuya.sdk.sigmesh.action;

public class LightModeGetAction extends VendorModelMessageAcked {
    private static final String TAG = "LightModeSetAction";
    private static final int OP_CODE = 0xCC;
    private static final int BACK_OP_CODE = 0xCD;
    private static final int mCompanyIdentifier = 0x07D0;

    public LightModeGetAction() {
        super(0x07D00004, mCompanyIdentifier, OP_CODE, BACK_OP_CODE, null);
    }


}
