package com.tuya.smart.home.sdk.api;

/**
 * The pairing instance that the activator plugin hands out (DeviceActivatorHolder).
 */
public interface ITuyaDeviceActivator {
    ITuyaGwActivator newTuyaGwActivator();
}
