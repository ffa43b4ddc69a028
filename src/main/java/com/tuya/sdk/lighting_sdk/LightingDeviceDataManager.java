/*
 * Exposes read-only lookups of cached device beans, products, dp values, schemas and response
 * beans, each a direct call into the device plugin's data instance. The plugin is fetched once,
 * when the singleton is built at class load. If the plugin was null then, every lookup returns
 * null for good, just as a lookup does when the data instance has no entry.
 */
package com.tuya.sdk.lighting_sdk;

import androidx.annotation.Nullable;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.lighting.sdk.api.ILightingDeviceManager;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.ProductBean;

import java.util.Map;

public final class LightingDeviceDataManager implements ILightingDeviceManager {

    public final ITuyaDevicePlugin plugin;
    /**
     * Eager static creation runs PluginManager.service the first time this class is used, so the
     * device plugin has to be registered before that for lookups to return data.
     */
    public static LightingDeviceDataManager instance = new LightingDeviceDataManager();

    public static LightingDeviceDataManager getInstance() {
        return instance;
    }

    public LightingDeviceDataManager() {
        plugin = PluginManager.service(ITuyaDevicePlugin.class);
    }


    @Nullable
    @Override
    public DeviceBean getDeviceBean(String devId) {
        if (plugin == null)
            return null;
        return plugin.getDataInstance().getDeviceBean(devId);
    }

    @Nullable
    @Override
    public ProductBean getProductBean(String devId) {
        if (plugin == null)
            return null;
        return plugin.getDataInstance().getProductBean(devId);
    }

    @Nullable
    @Override
    public Object getDp(String devId, String dpId) {
        if (plugin == null)
            return null;
        // The value comes back as a plain Object, so callers must cast it themselves.
        return plugin.getDataInstance().getDp(devId, dpId);
    }

    @Nullable
    @Override
    public Map<String, Object> getDps(String devId) {
        if (plugin == null)
            return null;
        return plugin.getDataInstance().getDps(devId);
    }

    @Nullable
    @Override
    public Map<String, SchemaBean> getSchema(String devId) {
        if (plugin == null)
            return null;
        return plugin.getDataInstance().getSchema(devId);
    }

    @Nullable
    @Override
    public DeviceRespBean getDevRespBean(String devId) {
        if (plugin == null)
            return null;
        return plugin.getDataInstance().getDevRespBean(devId);
    }
}
