package com.tuya.sdk.device;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.api.IDeviceCache;

/**
 * Hands the cache beans the device cache of the device plugin.
 */
public class OooO {

    /** The device plugin's cache; null while the plugin is not registered. */
    public static IDeviceCache OooO00o() {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        return plugin == null ? null : plugin.getDeviceCacheManager();
    }
}
