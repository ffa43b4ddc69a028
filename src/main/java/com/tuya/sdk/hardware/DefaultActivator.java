/*
 * Lazily created singleton that hands out BLE and multi-mode activator services. getInstance uses
 * double-checked locking on a volatile field, so concurrent first callers share one instance. Each
 * newBleActivator or newMultiModeActivator call returns a new object.
 */
package com.tuya.sdk.hardware;

import com.tuya.smart.home.sdk.api.IActivator;
import com.tuya.smart.sdk.api.IBleActivator;
import com.tuya.smart.sdk.api.IMultiModeActivator;

public class DefaultActivator implements IActivator {
    public static volatile DefaultActivator instance;

    public static DefaultActivator getInstance() {
        if (instance == null) {
            synchronized (DefaultActivator.class) {
                if (instance == null) {
                    instance = new DefaultActivator();
                }
            }
        }
        return instance;
    }

    public IBleActivator newBleActivator() {
        return new BleActivatorService();
    }

    public IMultiModeActivator newMultiModeActivator() {
        return new MultiModeActivatorService();
    }
}
