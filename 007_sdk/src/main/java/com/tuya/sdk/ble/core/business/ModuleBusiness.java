/*
 * Gives the BLE core one entry point to the device plugin. Each method looks up ITuyaDevicePlugin
 * through PluginManager on every call and forwards to the plugin's server instance, data instance
 * or a new device instance. Nothing is cached between calls, so the next call picks up a plugin
 * that becomes available later. When the lookup yields null, the value-returning methods fall back
 * to null, or false for isServiceConnect. The two callback methods report an error through the
 * callback instead, so callers must handle both shapes.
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

/**
 * Business calls to the device plugin
 */
public enum ModuleBusiness {
    /**
     * Enum singleton with no fields; every method works only through the plugin lookup.
     */
    INSTANCE;

    ModuleBusiness() {
    }

    /**
     * Returns false both when the plugin is missing and when its server instance reports no
     * connection, so callers cannot tell the two cases apart.
     */
    public boolean isServiceConnect() {
        ITuyaDevicePlugin devicePlugin = (ITuyaDevicePlugin) PluginManager.service(ITuyaDevicePlugin.class);
        if(devicePlugin != null){
            return devicePlugin.getServerInstance().isServerConnect();
        }
        return false;
    }

    public DeviceBean getDeviceBean(String devId) {
        ITuyaDevicePlugin devicePlugin = (ITuyaDevicePlugin) PluginManager.service(ITuyaDevicePlugin.class);
        if(devicePlugin != null){
           return devicePlugin.getDataInstance().getDeviceBean(devId);
        }
        return null;
    }

    public List<DeviceRespBean> getDeviceRespBeanList(){
        ITuyaDevicePlugin devicePlugin = (ITuyaDevicePlugin) PluginManager.service(ITuyaDevicePlugin.class);
        if(devicePlugin != null){
            return devicePlugin.getDataInstance().getDevRespBeanList();
        }
        return null;
    }

    public IDevModel getDevModel(String devId) {
        ITuyaDevicePlugin devicePlugin = (ITuyaDevicePlugin) PluginManager.service(ITuyaDevicePlugin.class);
        if(devicePlugin != null){
            return devicePlugin.getDevModel(TuyaSdk.getApplication(), devId);
        }
        return null;
    }

    public Map<String, SchemaBean> getSchema(String devId) {
        ITuyaDevicePlugin service = PluginManager.service(ITuyaDevicePlugin.class);
        if (service != null) {
            Map<String, SchemaBean> schema = service.getDataInstance().getSchema(devId);
            return schema;
        } else {
            return null;
        }
    }

    /**
     * The home id is read from TuyaBleManager at call time, so the query runs against whichever
     * home is current then. Without the plugin, the callback gets onError("error", "something
     * wrong") rather than a null return.
     */
    public void queryDev(String devId, ITuyaDataCallback<DeviceBean> deviceBeanITuyaDataCallback) {
        ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (devicePlugin != null) {
            devicePlugin.getDataInstance().queryDev(TuyaBleManager.INSTANCE.getHomeId(), devId, deviceBeanITuyaDataCallback);
        } else {
            deviceBeanITuyaDataCallback.onError("error", "something wrong");
        }
    }

    /**
     * Removal goes through a freshly created Wi-Fi device instance for devId that is not kept
     * afterwards; without the plugin the callback receives an error instead.
     */
    public void removeDevice(String devId, IResultCallback callback) {
        ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (devicePlugin != null) {
            devicePlugin.newWiFiDeviceInstance(devId).removeDevice(callback);
        } else {
            callback.onError("error", "something wrong");
        }
    }

    /**
     * Returns null when the plugin is missing, so callers must null-check before using the device.
     */
    public ITuyaDevice newWiFiDeviceIntance(String devId) {
        ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (devicePlugin != null) {
            return devicePlugin.newWiFiDeviceInstance(devId);
        }
        return null;
    }

    /**
     * Single-device counterpart of getDeviceRespBeanList, read from the same data instance.
     */
    public DeviceRespBean getDeviceRespBean(String devId) {
        ITuyaDevicePlugin devicePlugin = (ITuyaDevicePlugin) PluginManager.service(ITuyaDevicePlugin.class);
        if(devicePlugin != null){
            return devicePlugin.getDataInstance().getDevRespBean(devId);
        }
        return null;
    }


}
