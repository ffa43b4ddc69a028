/*
 * Reply-side fast-search command with command id 194 and response id 195. Its payload is firstData
 * followed by secondData in a fixed 8-byte buffer. createCommand delegates to the inherited
 * buildCommandBean.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.nio.ByteBuffer;

public class FastSearchResponseCommand extends BaseSigMeshCommand {

    public static int commandId6 = 194;
    public static int responseId6 = 195;
    public static final String actionName = "LightModeSetAction";
    public static final int timeoutMs6 = 2000;

    public byte[] firstData;
    public byte[] secondData;

    public FastSearchResponseCommand(byte[] firstData, byte[] secondData) {
        super(131072004, timeoutMs6, commandId6, responseId6, null);
        this.firstData = firstData;
        this.secondData = secondData;
    }


    @Override
    public byte[] buildPayload() {
        addressKey = SecureUtils.deriveAddressKey(unicastAddress);
        // The two arrays must total at most 8 bytes, or put throws BufferOverflowException. A
        // shorter total is zero-padded, e.g. 3 + 3 bytes ends with two 0x00 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(firstData);
        buffer.put(secondData);
        return buffer.array();

    }



    @Override
    public int getResponseId() {
        return responseId6;
    }


    @Override
    public CommandBean createCommand(String address, byte[] fixedFlagBytes, CommandBean.CommandType type) {
        return  buildCommandBean(address,fixedFlagBytes,type);
    }
}
