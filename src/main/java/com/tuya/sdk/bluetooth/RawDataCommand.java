/*
 * Sends caller-supplied bytes unchanged as the payload. The command id is 0xC9 by default or
 * whatever id is passed in, and the response id is 0xCD.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.util.SecureUtils;

public class RawDataCommand extends BaseSigMeshCommand {
    public static int defaultCommandId = 0xC9; //201
    public static int responseId7 = 0xCD; //205
    public static final String actionName = "LightModeSetAction";
    public static final int timeoutMs7 = 2000;
    /**
     * Holds the caller's bytes, because the constructor passes null for the inherited payload
     * field.
     */
    public byte[] payload2 = null;


    public RawDataCommand(byte[] data) {
        this(data, defaultCommandId);
    }

    public RawDataCommand(byte[] data, int commandId) {
        super(131072004, timeoutMs7, commandId, responseId7, null);
        payload2 = data;
    }


    /**
     * Returns the static default 0xC9 regardless of the id given to the constructor.
     */
    public int getCommandId2() {
        return defaultCommandId;
    }


    @Override
    public byte[] buildPayload() {
        addressKey = SecureUtils.deriveAddressKey(unicastAddress);
        // Null data is sent as an empty array.
        return payload2 == null ? new byte[0] : payload2;
    }

    @Override
    public int getResponseId() {
        return responseId7;
    }


}
