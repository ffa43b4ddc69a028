/*
 * Builds a daylight-saving sync payload: header 03 0a plus the flag byte from the request, then a
 * 4-byte start time, 4-byte end time and 1-byte offset. The three DST fields are filled only when
 * bit 0 of the flag is set and are zero otherwise. The message is sent with opcode 0xca by default
 * and answered with 0xcd.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.util.ByteHelper;
import com.tuya.sdk.sigmesh.util.SecureUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TuyaVendorSyncDSTTimeAction extends VendorModelMessageAcked {

    protected static int OP_CODE = 0xca;
    protected static int BACK_OP_CODE = 0xcd;
    private final static int mCompanyIdentifier = 0x07D0;

    private int dstStartTime;
    private int dstEndTime;
    private int dstOffset;
    private byte[] request;

    public TuyaVendorSyncDSTTimeAction(byte[] request, int dstStartTime, int dstEndTime, int dstOffset) {
        this(request, dstStartTime, dstEndTime, dstOffset, OP_CODE);
    }

    public TuyaVendorSyncDSTTimeAction(byte[] request, int dstStartTime, int dstEndTime, int dstOffset, int opcode) {
        super(0x07D00004, mCompanyIdentifier, opcode, BACK_OP_CODE, null);
        this.request = request;
        this.dstStartTime = dstStartTime;
        this.dstEndTime = dstEndTime;
        this.dstOffset = dstOffset;
    }

    protected int getOPCode() {
        return OP_CODE;
    }

    @Override
    public byte[] assembleMessageParameters() {
        mAid = SecureUtils.calculateK4(mAppKey);
        int flag = 0;

        byte[] b_head = new byte[3];
        b_head[0] = 0x03;
        b_head[1] = 0x0a;
        // A null or empty request leaves the flag and third header byte at 0, so all DST fields
        // are zero.
        if (request != null && request.length > 0) {
            flag = request[0] & 0xFF;
            b_head[2] = request[0];
        }

        byte[] b_dst_start = new byte[4];
        byte[] b_dst_end = new byte[4];
        byte[] b_dst_offset = new byte[1];

        //判断夏令时
        if (((flag & 0x01) == 1)) {
            b_dst_start = ByteHelper.intToByte4(dstStartTime);
            b_dst_end = ByteHelper.intToByte4(dstEndTime);
            // Filling a one-byte array stores the low 8 bits of dstOffset; an offset of 60 becomes
            // 0x3c.
            Arrays.fill(b_dst_offset, (byte) dstOffset);
        } else {
            Arrays.fill(b_dst_start, (byte) 0);
            Arrays.fill(b_dst_end, (byte) 0);
            Arrays.fill(b_dst_offset, (byte) 0);
        }

        List<byte[]> input = new ArrayList<>();
        input.add(b_head);
        input.add(b_dst_start);
        input.add(b_dst_end);
        input.add(b_dst_offset);
        // Fields are merged in order header, start, end, offset.
        return ByteHelper.mergeByteList(input);
    }

    @Override
    public int getBackOpCode() {
        return BACK_OP_CODE;
    }
}
