/*
 * Each accessor asks PluginManager for the matching plugin interface at call time and forwards to
 * it. What comes back therefore depends on the plugins registered when it is called. Nothing is
 * cached here except the timer manager.
 */
package com.tuya.smart.home.sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.timer.TuyaTimerManager;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshDevice;
import com.tuya.smart.android.mqtt.ITuyaMqttChannel;
import com.tuya.smart.home.sdk.api.ITuyaDeviceActivator;
import com.tuya.smart.home.sdk.api.ITuyaHome;
import com.tuya.smart.home.sdk.api.ITuyaHomeDataManager;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.interior.api.ITuyaDeviceActivatorPlugin;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaHomePlugin;
import com.tuya.smart.interior.api.ITuyaUserPlugin;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.ITuyaGroup;
import com.tuya.smart.sdk.api.ITuyaUser;

/**
 * The SDK's public entry for apps and panels: each call hands out what the registered plugins
 * hold (home data, devices, groups, homes, the user, the MQTT channel, pairing, mesh devices) and
 * the timer manager.
 */
public class TuyaHomeSdk {
    /**
     * Created when the class loads and shared by every caller; unlike the other accessors it needs
     * no plugin.
     */
    private static final TuyaTimerManager TIMER_MANAGER = new TuyaTimerManager();

    /**
     * Backs getDataInstance, getMqttChannelInstance, newDeviceInstance and newGroupInstance, so
     * all four depend on the same device plugin being registered.
     */
    private static ITuyaDevicePlugin devicePlugin() {
        return PluginManager.service(ITuyaDevicePlugin.class);
    }

    public static ITuyaHomeDataManager getDataInstance() {
        return devicePlugin().getDataInstance();
    }

    public static TuyaTimerManager getTimerManagerInstance() {
        return TIMER_MANAGER;
    }

    public static ITuyaUser getUserInstance() {
        // The user, pairing, home and mesh accessors each look up their own plugin inline.
        return PluginManager.service(ITuyaUserPlugin.class).getUserInstance();
    }

    public static ITuyaMqttChannel getMqttChannelInstance() {
        return devicePlugin().getMqttChannelInstance();
    }

    public static ITuyaDeviceActivator getActivatorInstance() {
        return PluginManager.service(ITuyaDeviceActivatorPlugin.class).getActivatorInstance();
    }

    /**
     * The id is passed through unchanged; whether each call returns a new object is up to the home
     * plugin.
     */
    public static ITuyaHome newHomeInstance(long homeId) {
        return PluginManager.service(ITuyaHomePlugin.class).newHomeInstance(homeId);
    }

    public static ITuyaDevice newDeviceInstance(String devId) {
        return devicePlugin().newDeviceInstance(devId);
    }

    public static ITuyaGroup newGroupInstance(long groupId) {
        return devicePlugin().newGroupInstance(groupId);
    }

    public static ITuyaBlueMeshDevice newBlueMeshDeviceInstance(String meshId) {
        return PluginManager.service(ITuyaBlueMeshPlugin.class).newBlueMeshDeviceInstance(meshId);
    }
}
