package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.bean.MultiModeActivatorBean;

/**
 * Pairs a multi-mode (Wi-Fi + BLE, zigbee sub-device) device, one session at a time.
 */
public interface IMultiModeActivator {
    void startActivator(MultiModeActivatorBean bean, IMultiModeActivatorListener listener);

    void startBleActivator(MultiModeActivatorBean bean, IMultiModeActivatorListener listener);

    /**
     * As MultiModeActivatorBean states, bean.devId names the device whose Wi-Fi is enabled.
     */
    void startWifiEnable(MultiModeActivatorBean bean, IMultiModeActivatorListener listener);

    /**
     * This one reports through IResultCallback, not through the activator listener.
     */
    void changeZigBeeSubToOldModel(MultiModeActivatorBean bean, IResultCallback callback);

    void stopActivator(String uuid);
}
