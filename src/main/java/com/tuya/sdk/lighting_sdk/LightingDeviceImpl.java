/*
 * Presents one device, chosen by the id given at construction, through the lighting device
 * interface. The constructor asks the device plugin from PluginManager for two handles: a
 * per-device handle and a shared device-list manager. queryDev goes through the list manager, and
 * every other method passes its arguments unchanged to the per-device handle. If that handle is
 * null, each forwarding method returns without acting, and isMqttConnect reports false.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.device.api.IPropertyCallback;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.lighting.sdk.api.ILightingDevice;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IDeviceListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.ITuyaDeviceListManager;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

import java.io.File;
import java.util.List;
import java.util.Map;

public class LightingDeviceImpl implements ILightingDevice {

    /**
     * queryDev reads this field on each call, whereas device stays bound to the id passed to the
     * constructor.
     */
    public String devId;
    public final ITuyaDeviceListManager deviceListManager;

    public LightingDeviceImpl(String devId) {
        this.devId = devId;
        // Both handles below come from this one plugin instance, which the constructor uses
        // without a null check.
        ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        device = devicePlugin.newDeviceInstance(devId);
        // This manager is not tied to one device, so queryDev passes devId into every query.
        deviceListManager = devicePlugin.getSyteNoDeviceInstance();
    }

    public void queryDev(ITuyaDataCallback<DeviceBean> callback) {
        deviceListManager.queryDev(devId, callback);
    }

    /**
     * Assigned once, in the constructor, but it is null whenever the plugin gives no instance,
     * which is why every method below checks it first.
     */
    public final ITuyaDevice device;


    public void removeDevice(IResultCallback callback) {
        // With a null handle the call is dropped, and the callback receives neither success nor
        // error. The same holds for every callback-taking method below.
        if (device == null)
            return;
        device.removeDevice(callback);
    }

    public void renameDevice(String name, IResultCallback callback) {
        if (device == null)
            return;
        device.renameDevice(name, callback);
    }

    public void publishDps(String dps, IResultCallback callback) {
        if (device == null)
            return;
        device.publishDps(dps, callback);
    }

    /**
     * A null handle gives false, which is the same answer as a disconnected device.
     */
    public boolean isMqttConnect() {
        if (device == null)
            return false;
        return device.isMqttConnect();
    }

    public void publishCommands(Map<String, Object> commands, IResultCallback callback) {
        if (device == null)
            return;
        device.publishCommands(commands, callback);
    }

    public void registerDeviceListener(IDeviceListener listener) {
        if (device == null)
            return;
        device.registerDeviceListener(listener);
    }

    /**
     * Same as the two-argument overload, plus the publish mode, which is forwarded as given.
     */
    public void publishDps(String dps, TYDevicePublishModeEnum publishMode, IResultCallback callback) {
        if (device == null)
            return;
        device.publishDps(dps, publishMode, callback);
    }

    public void registerDevListener(IDevListener devListener) {
        if (device == null)
            return;
        device.registerDevListener(devListener);
    }

    public void unRegisterDevListener() {
        if (device == null)
            return;
        device.unRegisterDevListener();
    }

    public void getDp(String command, IResultCallback callback) {
        if (device == null)
            return;
        device.getDp(command, callback);
    }

    public void getDpList(List<String> dpCodes, IResultCallback callback) {
        if (device == null)
            return;
        device.getDpList(dpCodes, callback);
    }

    public void resetFactory(IResultCallback callback) {
        if (device == null)
            return;
        device.resetFactory(callback);
    }

    public void getDeviceProperty(IPropertyCallback<Map> callback) {
        if (device == null)
            return;
        device.getDeviceProperty(callback);
    }

    public void saveDeviceProperty(String key, String value, IResultCallback callback) {
        if (device == null)
            return;
        device.saveDeviceProperty(key, value, callback);
    }

    public void updateIcon(File iconFile, IResultCallback callback) {
        if (device == null)
            return;
        device.updateIcon(iconFile, callback);
    }

    public void queryData(String category, IResultCallback callback) {
        if (device == null)
            return;
        device.queryData(category, callback);
    }

    /**
     * Only the per-device handle is destroyed; the shared list manager is left as it is.
     */
    public void onDestroy() {
        if (device == null)
            return;
        device.onDestroy();
    }
}
