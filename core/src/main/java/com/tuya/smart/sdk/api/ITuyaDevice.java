/*
 * Sends commands either as a dp string through publishDps, optionally with a
 * TYDevicePublishModeEnum, or as a map through publishCommands. Most calls report back through
 * IResultCallback or a typed callback, while isMqttConnect returns its answer directly. Listeners
 * come in a string form, IDevListener, and a map form, IDeviceListener, plus warning and upgrade
 * status listeners.
 */
package com.tuya.smart.sdk.api;

import com.tuya.smart.android.device.api.IGetDataPointStatCallback;
import com.tuya.smart.android.device.api.IPropertyCallback;
import com.tuya.smart.android.device.enums.DataPointTypeEnum;
import com.tuya.smart.home.sdk.api.IWarningMsgListener;
import com.tuya.smart.home.sdk.callback.ITuyaDeviceUpgradeStatusCallback;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * One device: dp commands and queries, rename, remove, reset, properties and listeners.
 */
public interface ITuyaDevice {
    void publishDps(String dps, IResultCallback callback);

    void publishDps(String dps, TYDevicePublishModeEnum mode, IResultCallback callback);

    void publishCommands(Map<String, Object> dpCodes, IResultCallback callback);

    void renameDevice(String name, IResultCallback callback);

    void removeDevice(IResultCallback callback);

    void resetFactory(IResultCallback callback);

    boolean isMqttConnect();

    void registerDevListener(IDevListener listener);

    /**
     * Takes no listener and is the only unregister method here; the IDeviceListener, warning and
     * upgrade status registrations have no counterpart in this interface.
     */
    void unRegisterDevListener();

    void registerDeviceListener(IDeviceListener listener);

    void getDp(String dpId, IResultCallback callback);

    void getDpList(List<String> dpIds, IResultCallback callback);

    void queryData(String dps, IResultCallback callback);

    /**
     * Takes dp ids as Integer, while getDpList takes them as String.
     */
    void getInitiativeQueryDpsInfoWithDpsArray(List<Integer> dpIds, IResultCallback callback);

    void requestWifiSignal(WifiSignalListener listener);

    void registerWarnMessageListener(IWarningMsgListener listener);

    void registerUpgradeStatusListener(ITuyaDeviceUpgradeStatusCallback callback);

    void getDeviceProperty(IPropertyCallback<Map> callback);

    void saveDeviceProperty(String code, String value, IResultCallback callback);

    void getDataPointStat(DataPointTypeEnum type, long date, int variableCycle, String dpId, IGetDataPointStatCallback callback);

    void updateIcon(File file, IResultCallback callback);

    void onDestroy();
}
