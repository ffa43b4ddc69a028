package com.tuya.sdk.sigmesh.transport;

import com.tuya.sdk.sigmesh.bean.AccessMessage;

/**
 * A received mesh status: the access message it came in and its parameters, which subclasses
 * parse.
 */
public abstract class MeshMessage {

    protected AccessMessage mMessage;
    protected byte[] mParameters;

    public MeshMessage(AccessMessage message) {
        this.mMessage = message;
        this.mParameters = message.getParameters();
    }

    public byte[] getSrc() {
        return mMessage.getSrc();
    }

    public byte[] getDst() {
        return mMessage.getDst();
    }

    /** The source address as a number (its element address). */
    public int getSrcAddress() {
        byte[] src = getSrc();
        return ((src[0] & 0xFF) << 8) | (src[1] & 0xFF);
    }

    public int getOpCode() {
        return mMessage.getOpCode();
    }

    public byte[] getParameters() {
        return mParameters;
    }

    public void parseStatusParameters() {
        mParameters = mMessage.getParameters();
    }
}
