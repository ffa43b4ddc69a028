/*
 * Builds the parameter bytes of a config model subscription message and supplies its request and
 * status opcodes. Both addresses are read high byte first and written low byte first. The model id
 * goes last, as one little-endian short for a SIG model or two for a vendor model.
 */
package com.tuya.sdk.sigmesh.action;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Config Model Subscription Add: subscribes a model of an element to a group address. Model ids
 * above 0xFFFF are vendor models (company id in the high half).
 */
public class ConfigModelSubscriptionAddAction extends ConfigMessageAction {

    private static final int OP_CODE = 0x801B;
    private static final int BACK_OP_CODE = 0x801F;

    protected final byte[] mElementAddress;
    protected final byte[] mSubscriptionAddress;
    protected final int mModelIdentifier;

    public ConfigModelSubscriptionAddAction(byte[] elementAddress, byte[] subscriptionAddress, int modelIdentifier) {
        this.mElementAddress = elementAddress;
        this.mSubscriptionAddress = subscriptionAddress;
        this.mModelIdentifier = modelIdentifier;
    }

    @Override
    public byte[] assembleMessageParameters() {
        boolean vendor = mModelIdentifier > 0xFFFF;
        // A model id of 0x1000 gives 6 bytes, while 0x07D00004 is above 0xFFFF and gives 8.
        ByteBuffer buffer = ByteBuffer.allocate(vendor ? 8 : 6).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(mElementAddress[1]).put(mElementAddress[0]);
        buffer.put(mSubscriptionAddress[1]).put(mSubscriptionAddress[0]);
        if (vendor) {
            // The company half goes first: 0x07D00004 is written as D0 07, then 04 00.
            buffer.putShort((short) (mModelIdentifier >> 16));
        }
        buffer.putShort((short) mModelIdentifier);
        return buffer.array();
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
