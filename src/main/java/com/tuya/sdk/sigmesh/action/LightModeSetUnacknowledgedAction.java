/*
 * Matches LightModeSetAction except for opcode 0xCA: the mode still goes out as a single byte, and
 * 0xCD is still given as the reply opcode.
 */
package com.tuya.sdk.sigmesh.action;

public class LightModeSetUnacknowledgedAction extends VendorModelMessageAcked {
    private static final String TAG = "LightModeSetAction";
    private static final int OP_CODE = 0xCA;
    private static final int BACK_OP_CODE = 0xCD;
    private static final int mCompanyIdentifier = 0x07D0;
    private int mMode;

    public LightModeSetUnacknowledgedAction(int mode) {
        // Only the low byte of mode is sent, so mode 300 goes out as 44.
        super(0x07D00004, mCompanyIdentifier, OP_CODE, BACK_OP_CODE, new byte[]{(byte) mode});
        mMode = mode;
    }
}
