/*
 * Builds a vendor-model message with opcode 0xC9 that carries the requested mode as a one-byte
 * payload and gives 0xCD as the reply opcode.
 */
package com.tuya.sdk.sigmesh.action;

public class LightModeSetAction extends VendorModelMessageAcked {
    private static final String TAG = "LightModeSetAction";
    private static final int OP_CODE = 0xC9;
    private static final int BACK_OP_CODE = 0xCD;
    private static final int mCompanyIdentifier = 0x07D0;
    private int mMode;

    public LightModeSetAction(int mode) {
        // The cast keeps only the low 8 bits, so mode 258 is sent as 2, while mMode keeps the full
        // int.
        super(0x07D00004, mCompanyIdentifier, OP_CODE, BACK_OP_CODE, new byte[]{(byte) mode});
        mMode = mode;
    }
}
