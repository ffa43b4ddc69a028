package com.tuya.sdk.sigmesh.action;

/**
 * Generic OnOff Set Unacknowledged: the same parameters as the set, with no status back.
 */
public class GenericOnOffSetUnacknowledgedAction extends GenericOnOffSetAction {

    private static final int OP_CODE = 0x8203;

    public GenericOnOffSetUnacknowledgedAction(boolean state, int transactionId) {
        super(state, transactionId);
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }
}
