/*
 * Ping command that uses 0xC7 (199) as both command and response id. Its payload is the 2000 ms
 * timeout constant, encoded by shortToBytesLE. createCommand delegates to buildCommandBean.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

public class PingCommand extends BaseSigMeshCommand {
    public static int commandId5 = 0xc7; //199
    public static int responseId5 = 199;
    public static final String actionName = "LightModeSetAction";
    public static final int timeoutMs5 = 2000;
    public PingCommand() {
        super(131072004, timeoutMs5, commandId5, responseId5, null);
    }


    @Override
    public byte[] buildPayload() {
        addressKey = SecureUtils.deriveAddressKey(unicastAddress);
        // The timeout constant doubles as the payload value; 2000 is 0x07D0.
        int shortValue = timeoutMs5;
        byte[] shortBytes =
                ByteUtils9.shortToBytesLE(shortValue);
        return shortBytes;
    }


    @Override
    public int getResponseId() {
        return responseId5;
    }


    @Override
    public CommandBean createCommand(String address, byte[] fixedFlagBytes, CommandBean.CommandType type) {
        return  buildCommandBean(address,fixedFlagBytes,type);
    }
}
