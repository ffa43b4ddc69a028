package com.tuya.smart.home.sdk.api;

/**
 * The Wi-Fi pairing instance that the activator plugin hands out (DeviceActivatorHolder).
 */
public interface ITuyaDeviceActivator {
}
