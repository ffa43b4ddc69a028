/*
 * Parses a Generic OnOff Status (opcode 0x8204) from an access message at construction, keeping
 * the present on/off state and an optional target state.
 */
package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.transport.MeshMessage;

/**
 * Generic OnOff Status: the present state and, during a transition, the target state.
 */
public class GenericOnOffStatus extends MeshMessage {

    public static final int OP_CODE = 0x8204;

    private boolean mPresentState;
    private Boolean mTargetState;

    public GenericOnOffStatus(AccessMessage message) {
        super(message);
        parseStatusParameters();
    }

    @Override
    public void parseStatusParameters() {
        super.parseStatusParameters();
        mPresentState = mParameters[0] == 1;
        // Only a byte value of 1 counts as on. With a single parameter byte there is no
        // transition, so the target is null rather than false.
        mTargetState = mParameters.length > 1 ? mParameters[1] == 1 : null;
    }

    public boolean getPresentState() {
        return mPresentState;
    }

    public Boolean getTargetState() {
        return mTargetState;
    }
}
