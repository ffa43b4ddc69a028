package com.tuya.sdk.hardware;

import com.tuya.smart.home.sdk.api.ITuyaDeviceActivator;

/**
 * The pairing instance that the activator plugin hands out.
 */
public class DeviceActivatorHolder implements ITuyaDeviceActivator {
    /**
     * A single shared instance, created when the class loads.
     */
    private static final DeviceActivatorHolder INSTANCE = new DeviceActivatorHolder();

    public static DeviceActivatorHolder getInstance() {
        return INSTANCE;
    }
}
