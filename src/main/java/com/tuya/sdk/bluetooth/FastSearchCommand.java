/*
 * Fast-search request with command id 0xC0 and response id 0xC1. Its payload is firstData followed
 * by secondData in a fixed 4-byte buffer. createCommand delegates to the inherited
 * buildCommandBean.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.nio.ByteBuffer;

public class FastSearchCommand extends BaseSigMeshCommand {

    public static int commandId4 = 0xC0; //192
    public static int responseId4 = 0xC1;
    public static final String actionName = "TuyaFastSearchForAction";
    public static final int timeoutMs4 = 2000;

    public byte[] firstData;
    public byte[] secondData;

    public FastSearchCommand(byte[] firstData, byte[] secondData) {
        super(131072004, timeoutMs4, commandId4, responseId4, null);
        this.firstData = firstData;
        this.secondData = secondData;
    }


    @Override
    public byte[] buildPayload() {
        addressKey = SecureUtils.deriveAddressKey(unicastAddress);
        // The two arrays must total at most 4 bytes, or put throws BufferOverflowException. A
        // shorter total leaves trailing zeros, e.g. 1 + 2 bytes gives a 4-byte result ending in
        // 0x00.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.put(firstData);
        buffer.put(secondData);
        return buffer.array();
    }



    @Override
    public int getResponseId() {
        return responseId4;
    }


    @Override
    public CommandBean createCommand(String address, byte[] fixedFlagBytes, CommandBean.CommandType type) {
        return  buildCommandBean(address,fixedFlagBytes,type);
    }


}
