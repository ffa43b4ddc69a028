package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.util.SecureUtils;

/**
 * A message of a vendor model, sent with the application key: a 3-byte opcode (the vendor opcode
 * and the company id, little-endian) and the parameters.
 */
public class VendorModelMessageAcked extends GenericMessageAction {

    protected final int mModelIdentifier;
    protected final int mCompanyIdentifier;
    protected final int mOpCode;
    protected final int mBackOpCode;
    protected final byte[] mParams;

    public VendorModelMessageAcked(int modelId, int companyId, int opCode, int backOpCode, byte[] params) {
        this.mModelIdentifier = modelId;
        this.mCompanyIdentifier = companyId;
        this.mOpCode = opCode;
        this.mBackOpCode = backOpCode;
        this.mParams = params;
    }

    public int getModelIdentifier() {
        return mModelIdentifier;
    }

    @Override
    public byte[] assembleMessageParameters() {
        mAid = SecureUtils.calculateK4(mAppKey);
        // The params are returned as given. They may be null, which the fast actions pass and then
        // override.
        return mParams;
    }

    @Override
    public int getOpCode() {
        // Only the low byte of the opcode is kept. Example: opcode 0xC0 and company 0x07D0 give
        // 0xC0D007.
        return ((mOpCode & 0xFF) << 16) | ((mCompanyIdentifier & 0xFF) << 8) | ((mCompanyIdentifier >> 8) & 0xFF);
    }

    @Override
    public int getBackOpCode() {
        return mBackOpCode;
    }
}
