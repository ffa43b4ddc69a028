package com.tuya.sdk.ble.core.sender;

/**
 * Sequence numbers of the frames sent to one device: each getSn hands out the next one, from 1.
 */
public class SnAck {
    private int sn;

    public synchronized int getSn() {
        // Pre-increment, so the first number after a reset is 1; past Integer.MAX_VALUE it wraps
        // negative.
        return ++sn;
    }

    public synchronized void resetSn() {
        sn = 0;
    }
}
