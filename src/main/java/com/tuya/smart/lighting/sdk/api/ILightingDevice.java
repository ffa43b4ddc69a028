/*
 * Operates on one device and answers most calls through callbacks. It can query the DeviceBean,
 * remove, rename or factory-reset the device, and update its icon from a File. It publishes dps
 * strings, optionally with a publish mode, or a command map. It reads single dps or lists of dps,
 * reads and saves key-value properties, and queries data by category. It also registers device
 * listeners and reports whether MQTT is connected. onDestroy ends use of the instance.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.android.device.api.IPropertyCallback;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IDeviceListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;
import java.io.File;
import java.util.List;
import java.util.Map;

public interface ILightingDevice {
    void queryDev(ITuyaDataCallback<DeviceBean> callback);
    void removeDevice(IResultCallback callback);
    void renameDevice(String name, IResultCallback callback);
    void publishDps(String dps, IResultCallback callback);
    /**
     * Returns synchronously, unlike most calls here, which answer through callbacks.
     */
    boolean isMqttConnect();
    void publishCommands(Map<String, Object> commands, IResultCallback callback);
    void registerDeviceListener(IDeviceListener listener);
    /**
     * Overload of publishDps that also takes a TYDevicePublishModeEnum to choose the publish mode.
     */
    void publishDps(String dps, TYDevicePublishModeEnum publishMode, IResultCallback callback);
    void registerDevListener(IDevListener devListener);
    /**
     * Takes no argument, unlike registerDevListener, so it does not name the listener it removes.
     */
    void unRegisterDevListener();
    void getDp(String command, IResultCallback callback);
    void getDpList(List<String> dpCodes, IResultCallback callback);
    void resetFactory(IResultCallback callback);
    void getDeviceProperty(IPropertyCallback<Map> callback);
    void saveDeviceProperty(String key, String value, IResultCallback callback);
    /**
     * The icon is passed as a File, not as a path string.
     */
    void updateIcon(File iconFile, IResultCallback callback);
    void queryData(String category, IResultCallback callback);
    void onDestroy();
}
