/*
 * Passes Ret.parse the payload from setPayload, but only when the reassembled message starts with
 * byte 1.
 */
package com.tuya.sdk.bluetooth;

public class RawDataReceiver extends AbstractDataReceiver {

    public byte[] payload;

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public byte[] getFrame(int firstByte) {
        if (firstByte != 1) return null;
        return payload;
    }
}
