/*
 * Light-mode query with command id 0xC5 (197) and response id 198. It sends an empty payload, and
 * createCommand delegates to the inherited buildCommandBean.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

public class LightModeQueryCommand extends BaseSigMeshCommand {
    public static int commandId3 = 0xc5; //197
    public static int responseId3 = 198;
    public static final String actionName = "LightModeSetAction";
    public static final int timeoutMs3 = 2000;


    public LightModeQueryCommand() {
        super(131072004, timeoutMs3, commandId3, responseId3, null);
    }


    @Override
    public byte[] buildPayload() {
        addressKey = SecureUtils.deriveAddressKey(unicastAddress);
        // Returns an empty, non-null array, so createMessage gets a payload even though this
        // command takes no arguments.
        return new byte[0];
    }


    @Override
    public int getResponseId() {
        return responseId3;
    }


    @Override

    public CommandBean createCommand(String address, byte[] fixedFlagBytes, CommandBean.CommandType type) {
        return  buildCommandBean(address,fixedFlagBytes,type);
    }
}
