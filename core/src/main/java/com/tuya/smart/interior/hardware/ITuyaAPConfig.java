package com.tuya.smart.interior.hardware;

import android.content.Context;

/**
 * AP (device hotspot) pairing: the Wi-Fi credentials and token go to the device over its own
 * network; its answers reach the IDeviceHardwareConfigListener of ITuyaHardware.
 */
public interface ITuyaAPConfig {
    /**
     * Takes a Context, which the EZ start does not.
     */
    void startConfig(Context context, String ssid, String password, String token);

    void stopConfig();

    /**
     * Acknowledges the device's answer of the given type.
     */
    void ackUpdate(String type);
}
