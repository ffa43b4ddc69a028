/*
 * Converts the payload bytes to a short with ByteUtils3 and stores it in type. There is no try
 * block, so a conversion exception propagates to the caller.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.bluetooth.ByteUtils3;

public class WiFiConfigResultRep extends Reps {

    @Override
    public void parseRep(byte[] data) {
        type = ByteUtils3.bytesToShort(data);
        success = true;
    }

    public int type;

}
