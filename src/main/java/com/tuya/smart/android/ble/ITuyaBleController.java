/*
 * Declares the controller calls, each keyed by a uuid string. activator and preConnect take a
 * BleControllerBean, and updateControllerBean takes a BleControllerUpdateBean for the same uuid.
 * The multi-mode status listener is registered and unregistered by uuid and listener instance.
 * sendChannel and revChannel pass a channel number and a parameter map and answer through their
 * own listener types.
 */
package com.tuya.smart.android.ble;

import com.tuya.smart.android.ble.api.BleControllerBean;
import com.tuya.smart.android.ble.api.BleControllerUpdateBean;
import com.tuya.smart.android.ble.api.OnBleMultiModeDevStatusListener;
import com.tuya.smart.android.ble.api.OnBleRevChannelListener;
import com.tuya.smart.android.ble.api.OnBleSendChannelListener;

import java.util.Map;

/**
 * BLE and multi-mode activation (handed out by ITuyaBlePlugin).
 */
public interface ITuyaBleController {
    void activator(BleControllerBean bean);

    void stopActivator(String uuid);

    void preConnect(BleControllerBean bean);

    void registerMultiModeDevStatusListener(String uuid, OnBleMultiModeDevStatusListener listener);

    void unregisterMultiModeDevStatusListener(String uuid, OnBleMultiModeDevStatusListener listener);

    void sendChannel(String uuid, int channel, Map<String, Object> params, OnBleSendChannelListener listener);

    void revChannel(String uuid, int channel, Map<String, Object> params, OnBleRevChannelListener listener);

    void updateControllerBean(String uuid, BleControllerUpdateBean bean);

    void disconnectDevice(String uuid);
}
