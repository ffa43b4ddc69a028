package com.tuya.sdk.hardwareprotocol.bean;

/**
 * One local (LAN) request frame body, as the request builders make it.
 */
public class HRequest {
    private byte[] data;

    public HRequest(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Replaces the body. getData returns the stored array itself.
     */
    public void setData(byte[] data) {
        this.data = data;
    }
}
