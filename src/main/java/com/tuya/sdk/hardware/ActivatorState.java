package com.tuya.sdk.hardware;

/**
 * What one multi-mode session learns on its way; reset when the session stops.
 */
public class ActivatorState {
    public String devId;
    public Object zigbeeMac;
    public boolean needSchema;
    public int packetMaxSize;
    public String localKey;

    /**
     * Clears every field back to its default so the next session starts with nothing learned.
     */
    public void reset() {
        devId = null;
        zigbeeMac = null;
        needSchema = false;
        packetMaxSize = 0;
        localKey = null;
    }
}
