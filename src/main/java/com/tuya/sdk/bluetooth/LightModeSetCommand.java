/*
 * Light-mode set command with command id 0xC4 and response id 0xC5. Its payload is firstData, then
 * a fixed twelve-byte middle section, then secondData, joined by ByteUtils9.concatAll.
 * createCommand delegates to buildCommandBean.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.util.ArrayList;
import java.util.List;

public class LightModeSetCommand extends BaseSigMeshCommand {

    public static int commandId2 = 0xC4; //196
    public static int responseId2 = 0xC5;
    public static final String actionName = "LightModeSetAction";
    public static final int timeoutMs2 = 2000;

    public byte[] firstData;
    public byte[] secondData;

    public LightModeSetCommand(byte[] firstData, byte[] secondData) {
        super(131072004, timeoutMs2, commandId2, responseId2, null);
        this.firstData = firstData;
        this.secondData = secondData;
    }


    @Override
    public byte[] buildPayload() {
        addressKey = SecureUtils.deriveAddressKey(unicastAddress);
        byte[] payloadBytes3 = secondData;
        // The fixed middle section, in order, is 00 00, 00, 00 00 00 00, FF FF, 00 00 00: twelve
        // bytes. With a 1-byte firstData and a 2-byte secondData, the payload is 15 bytes.
        byte[] b1 = new byte[]{0x00, 0x00};
        byte[] b1a = new byte[]{0x00};
        byte[] b1b = new byte[]{0x00, 0x00, 0x00, 0x00};
        byte[] b1c = new byte[]{(byte) 0xFF, (byte) 0xFF};
        byte[] b1d = new byte[]{0x00, 0x00, 0x00};

        // The order in which parts are added sets the byte order of the frame, so reordering these
        // adds reorders the payload.
        List<byte[]> bytes = new ArrayList<>();
        bytes.add(firstData);
        bytes.add(b1);
        bytes.add(b1a);
        bytes.add(b1b);
        bytes.add(b1c);
        bytes.add(b1d);
        bytes.add(payloadBytes3);

        return ByteUtils9.concatAll(bytes);
    }

    @Override
    public int getResponseId() {
        return responseId2;
    }


    @Override
    public CommandBean createCommand(String address, byte[] fixedFlagBytes, CommandBean.CommandType type) {
        return buildCommandBean(address, fixedFlagBytes, type);
    }
}
