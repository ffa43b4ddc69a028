/*
 * A plugin contract that builds an ILightingDevice from a device id and an ILightingGateway from a
 * gateway id, and returns an ILightingDeviceManager.
 */
package com.tuya.smart.interior.api;

import com.tuya.smart.lighting.sdk.api.ILightingDevice;
import com.tuya.smart.lighting.sdk.api.ILightingDeviceManager;
import com.tuya.smart.lighting.sdk.api.ILightingGateway;

public interface ITuyaLightingDevicePlugin {
    ILightingDevice newDeviceInstance(String deviceId);
    ILightingGateway newGatewayInstance(String gwId);
    ILightingDeviceManager getDeviceManager();
}
