package com.tuya.sdk.hardware.bean;

/**
 * A frame that a LAN device sent back: which device, which command, and its body.
 */
public class HResponse {
    public final String devId;
    public final int cmd;
    /**
     * Stored as given; the array is shared with whoever passed it in.
     */
    public final byte[] data;

    public HResponse(String devId, int cmd, byte[] data) {
        this.devId = devId;
        this.cmd = cmd;
        this.data = data;
    }
}
