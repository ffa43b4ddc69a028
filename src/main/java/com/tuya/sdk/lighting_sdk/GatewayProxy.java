/*
 * Wraps one gateway instance that the device plugin creates for a mesh id, and forwards each
 * ILightingGateway call to it unchanged. When the plugin returns no gateway, every method does
 * nothing, isMqttConnect reports false, and callbacks passed in are never invoked. onDestroy hands
 * teardown to the wrapped gateway.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.lighting.sdk.api.ILightingGateway;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ISubDevListener;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaGateway;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;

public class GatewayProxy implements ILightingGateway {
    public final ITuyaGateway gateway;

    /**
     * The gateway is bound once here; the meshId passed to publishDps and the other methods is
     * forwarded on its own and is not checked against this one.
     */
    public GatewayProxy(String meshId) {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        gateway = plugin.newGatewayInstance(meshId);
    }

    @Override
    public void publishDps(String meshId, String dps, IResultCallback callback) {
        // Returning without calling the callback means a caller waiting on it gets neither success
        // nor error.
        if (gateway == null) return;
        gateway.publishDps(meshId, dps, callback);
    }

    @Override
    public void publishDpsByMqtt(String meshId, String dps, IResultCallback callback) {
        if (gateway == null) return;
        gateway.publishDpsByMqtt(meshId, dps, callback);
    }

    @Override
    public void publishDpsByHttp(String meshId, String dps, IResultCallback callback) {
        if (gateway == null) return;
        gateway.publishDpsByHttp(meshId, dps, callback);
    }

    @Override
    public boolean isMqttConnect() {
        if (gateway == null) return false;
        return gateway.isMqttConnect();
    }

    @Override
    public void broadcastDps(String dps, IResultCallback callback) {
        if (gateway == null) return;
        gateway.broadcastDps(dps, callback);
    }

    /**
     * meshIds is a single string handed through as it is, so any splitting or format rules are
     * left to the gateway.
     */
    @Override
    public void multicastDps(String meshIds, String dps, IResultCallback callback) {
        if (gateway == null) return;
        gateway.multicastDps(meshIds, dps, callback);
    }

    @Override
    public void getSubDevList(ITuyaDataCallback<List<DeviceBean>> callback) {
        if (gateway == null) return;
        gateway.getSubDevList(callback);
    }

    @Override
    public void registerSubDevListener(ISubDevListener listener) {
        if (gateway == null) return;
        gateway.registerSubDevListener(listener);
    }

    @Override
    public void unRegisterSubDevListener() {
        if (gateway == null) return;
        gateway.unRegisterSubDevListener();
    }

    @Override
    public void onDestroy() {
        if (gateway == null) return;
        gateway.onDestroy();
    }
}
