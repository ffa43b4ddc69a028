/*
 * Stores the reply array itself, without copying, and always marks success.
 */
package com.tuya.sdk.ble.core.packet.bean;

public class DataTransferRep extends Reps {

    public byte[] value;

    @Override
    public void parseRep(byte[] data) {
        value = data;
        success = true;
    }

}
