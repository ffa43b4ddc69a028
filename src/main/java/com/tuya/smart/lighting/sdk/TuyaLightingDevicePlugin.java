/*
 * Exposes, as the ITuyaLightingDevicePlugin component service, factories for lighting device and
 * gateway objects plus access to the device data manager. Its dependencies and init hooks are
 * empty, so it declares no other services and keeps no state of its own.
 */
package com.tuya.smart.lighting.sdk;

import android.app.Application;

import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.sdk.lighting_sdk.GatewayProxy;
import com.tuya.sdk.lighting_sdk.LightingDeviceDataManager;
import com.tuya.sdk.lighting_sdk.LightingDeviceImpl;
import com.tuya.smart.components.annotation.TuyaComponentsService;
import com.tuya.smart.interior.api.ITuyaLightingDevicePlugin;
import com.tuya.smart.lighting.sdk.api.ILightingDevice;
import com.tuya.smart.lighting.sdk.api.ILightingDeviceManager;
import com.tuya.smart.lighting.sdk.api.ILightingGateway;

/**
 * The annotation binds this class to the interface that callers use to look it up, as in
 * PluginManager.service(SomeInterface.class).
 */
@TuyaComponentsService(ITuyaLightingDevicePlugin.class)
public class TuyaLightingDevicePlugin extends AbstractComponentService implements ITuyaLightingDevicePlugin {
    @Override
    public void dependencies() {

    }

    @Override
    public void init(Application app) {

    }


    @Override
    public ILightingDevice newDeviceInstance(String deviceId) {
        // Each call builds a new device object for the given id; nothing is cached here.
        return new LightingDeviceImpl(deviceId);
    }

    /**
     * 根据 gwId 生成网关对象
     *
     * @param gwId 网关 id
     */
    @Override
    public ILightingGateway newGatewayInstance(String gwId) {
        // Like newDeviceInstance, this builds a new object on every call, keyed by the gateway id.
        return new GatewayProxy(gwId);
    }

    /**
     * 获取设备管理类接口
     */
    @Override
    public ILightingDeviceManager getDeviceManager() {
        // No constructor is called here; the manager comes from
        // LightingDeviceDataManager.getInstance().
        return LightingDeviceDataManager.getInstance();
    }
}
