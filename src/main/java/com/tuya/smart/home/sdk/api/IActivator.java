package com.tuya.smart.home.sdk.api;

import com.tuya.smart.sdk.api.IBleActivator;
import com.tuya.smart.sdk.api.IMultiModeActivator;

/**
 * Hands out the BLE and multi-mode activators.
 */
public interface IActivator {
    IBleActivator newBleActivator();

    IMultiModeActivator newMultiModeActivator();
}
