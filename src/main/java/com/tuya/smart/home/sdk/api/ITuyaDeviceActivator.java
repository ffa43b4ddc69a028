package com.tuya.smart.home.sdk.api;

import com.tuya.sdk.activator.TuyaGwSubDevActivator;
import com.tuya.smart.sdk.api.ITuyaGwActivator;

/**
 * The Wi-Fi pairing instance that the activator plugin hands out (DeviceActivatorHolder).
 */
public interface ITuyaDeviceActivator {
    /**
     * Activation of a gateway's sub-devices (the panel's activeSubDeviceWithGwId).
     */
    default ITuyaGwActivator newTuyaGwActivator() {
        // Gives the object held in the static GW_ACTIVATOR field, so all callers share one
        // activator.
        return TuyaGwSubDevActivator.GW_ACTIVATOR;
    }
}
