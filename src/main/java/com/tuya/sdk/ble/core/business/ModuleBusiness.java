/*
 * Singleton facade over the device plugin found through PluginManager, giving BLE code access to
 * device data, models, schemas, server state and device removal. Each method looks the plugin up
 * again on every call rather than caching it. When the plugin is absent, the getters return null
 * or false, and the callback methods report an error at once.
 */
package com.tuya.sdk.ble.core.business;

import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.home.sdk.api.IDevModel;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;
import java.util.Map;

public enum ModuleBusiness {
    INSTANCE;

    /**
     * Reports false both when the plugin is absent and when the plugin's server instance says it
     * is not connected.
     */
    public boolean isServiceConnect() {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (plugin != null) {
            return plugin.getServerInstance().isServerConnect();
        }
        return false;
    }

    /**
     * Returns null when the plugin is absent, and otherwise whatever the plugin's data instance
     * returns for this id.
     */
    public DeviceBean getDeviceBean(String devId) {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (plugin != null) {
            DeviceBean deviceBean = plugin.getDataInstance().getDeviceBean(devId);
            return deviceBean;
        }
        return null;
    }

    public List<DeviceRespBean> getDeviceRespBeanList() {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (plugin != null) {
            return plugin.getDataInstance().getDevRespBeanList();
        }
        return null;
    }

    /**
     * Builds the model with the application context from TuyaSdk, so the SDK must be initialized
     * before this is called.
     */
    public IDevModel getDevModel(String devId) {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (plugin != null) {
            return plugin.getDevModel(TuyaSdk.getApplication(),devId);
        }
        return null;
    }

    /**
     * The map stays null when the plugin is absent, so callers must check for null before reading
     * schemas.
     */
    public Map<String, SchemaBean> getSchema(String devId) {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        Map<String, SchemaBean> map = null;
        if (plugin != null) {
            map = plugin.getDataInstance().getSchema(devId);
        }
        return map;
    }

    /**
     * The query is scoped to the home id currently held by TuyaBleManager; without a plugin the
     * callback gets onError("error", "something wrong") synchronously on the calling thread.
     */
    public void queryDev(String devId, final ITuyaDataCallback<DeviceBean> callback) {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (plugin != null) {
            plugin.getDataInstance().queryDev(TuyaBleManager.INSTANCE.getHomeId(), devId, callback);
        } else {
            callback.onError("error", "something wrong");
        }
    }

    /**
     * Removal goes through a new Wi-Fi device instance made for this id; without a plugin the
     * callback fails synchronously with the same fixed error code and message as queryDev.
     */
    public void removeDevice(String devId, IResultCallback callback) {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (plugin != null) {
            plugin.newWiFiDeviceInstance(devId).removeDevice(callback);
        } else {
            callback.onError("error", "something wrong");
        }
    }

    /**
     * Returns null when the plugin is absent, so callers must check the result before using it.
     */
    public ITuyaDevice newWiFiDeviceIntance(String devId){
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (plugin != null) {
           return plugin.newWiFiDeviceInstance(devId);
        }
        return null;
    }

    public DeviceRespBean getDeviceRespBean(String devId){
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (plugin != null) {
            return plugin.getDataInstance().getDevRespBean(devId);
        }
        return null;
    }
}
