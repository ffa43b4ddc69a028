package com.tuya.sdk.bluetooth;

/**
 * A device's answer to the pair (bind) request.
 */
public class PairResult {
    /**
     * True when the device accepted the pair request; false is the default until a reply sets it.
     */
    public boolean success;
}
