package com.tuya.sdk.ble.core.packet.bean;

/**
 * Parsed payload of a v2/v3 reply frame; success is set once parseRep has read the payload.
 */
public class Reps {
    public boolean success;

    /**
     * The base reads nothing, so a plain Reps always stays unsuccessful.
     */
    public void parseRep(byte[] data) {
    }

    public boolean success() {
        return success;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{success=" + success + '}';
    }
}
