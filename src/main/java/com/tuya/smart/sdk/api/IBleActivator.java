package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.bean.BleActivatorBean;

/**
 * Pairs a single BLE device.
 */
public interface IBleActivator {
    /**
     * bean.timeout is in milliseconds, as BleActivatorBean states.
     */
    void startActivator(BleActivatorBean bean, IBleActivatorListener listener);

    void stopActivator(String uuid);
}
