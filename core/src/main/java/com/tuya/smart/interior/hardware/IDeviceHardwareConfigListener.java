package com.tuya.smart.interior.hardware;

/**
 * Hears the JSON that a device sends while it is being paired.
 */
public interface IDeviceHardwareConfigListener {
    /**
     * result is the device's JSON as text; the listener parses it.
     */
    void onDevConfigResult(String result);
}
