/*
 * Builds the two parameter bytes of a Generic OnOff Set and gives the opcode it is sent under and
 * the one expected back.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.util.SecureUtils;

/**
 * Generic OnOff Set (SIG model 0x1000), answered by a Generic OnOff Status.
 */
public class GenericOnOffSetAction extends GenericMessageAction {

    private static final int OP_CODE = 0x8202;
    private static final int BACK_OP_CODE = 0x8204;

    private final boolean mState;
    private final int mTransactionId;

    public GenericOnOffSetAction(boolean state, int transactionId) {
        this.mState = state;
        this.mTransactionId = transactionId;
    }

    @Override
    public byte[] assembleMessageParameters() {
        // The AID is recomputed from the current app key each time the parameters are assembled.
        mAid = SecureUtils.calculateK4(mAppKey);
        // The transaction id keeps only its low eight bits, so 300 is sent as 44.
        return new byte[]{(byte) (mState ? 1 : 0), (byte) mTransactionId};
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }

    @Override
    public int getBackOpCode() {
        return BACK_OP_CODE;
    }
}
