package com.tuya.sdk.bluetooth;

/**
 * How the device info is asked for: in which state the controller is, and for which device.
 */
public class FetchDeviceInfoParam {
    /**
     * Unset, connecting stays false and uuid null.
     */
    public boolean connecting;
    public String uuid;
}
