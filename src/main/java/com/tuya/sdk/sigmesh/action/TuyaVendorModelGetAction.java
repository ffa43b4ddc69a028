/*
 * Builds a vendor-model get request listing data-point ids, sent with opcode 0xcc and answered
 * with 0xcd.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.util.SecureUtils;

import java.nio.ByteBuffer;
import java.util.List;

public class TuyaVendorModelGetAction extends VendorModelMessageAcked {

    protected static int OP_CODE = 0xcc;
    protected static int BACK_OP_CODE = 0xcd;

    private final static int mCompanyIdentifier = 0x07D0;
    List<String> mDpList;

    public TuyaVendorModelGetAction(

            List<String> dpList) {
        super(0x07D00004, mCompanyIdentifier, OP_CODE, BACK_OP_CODE, null);
        this.mDpList = dpList;
    }

    @Override
    public byte[] assembleMessageParameters() {
        mAid = SecureUtils.calculateK4(mAppKey);
        // Payload is 0x01, a count byte, then one byte per id; for ids "1" and "20" it is 01 02 01
        // 14.
        ByteBuffer paramsBuffer = ByteBuffer.allocate(2 + mDpList.size());
        paramsBuffer.put((byte)0x01);
        paramsBuffer.put(new byte[]{(byte)(mDpList.size() & 0xff)});
        for (String dp : mDpList) {
            // Each id must parse as a decimal integer or parseInt throws; only its low byte is
            // kept.
            paramsBuffer.put((byte)(Integer.parseInt(dp) & 0xff));
        }

        byte[] params = paramsBuffer.array();
        return params;
    }

    @Override
    public int getBackOpCode() {
        return BACK_OP_CODE;
    }
}
