package com.tuya.sdk.ble;

import android.app.Application;

import com.tuya.sdk.bluetooth.BeaconManager;
import com.tuya.sdk.bluetooth.BleController;
import com.tuya.sdk.bluetooth.BleManagerWrapper;
import com.tuya.sdk.bluetooth.BleOperatorAdapter;
import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.smart.android.ble.ITuyaBeaconManager;
import com.tuya.smart.android.ble.ITuyaBleController;
import com.tuya.smart.android.ble.ITuyaBleManager;
import com.tuya.smart.android.ble.ITuyaBleOperator;
import com.tuya.smart.components.annotation.TuyaComponentsService;
import com.tuya.smart.interior.api.ITuyaBlePlugin;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaMqttPlugin;

/**
 * Registered as the ITuyaBlePlugin component. The manager and operator getters build a fresh
 * object per call; the controller is kept, so the status listeners it registers can be removed
 * through a later call, and the beacon manager is the shared singleton.
 */
@TuyaComponentsService(ITuyaBlePlugin.class)
public class TuyaBlePlugin extends AbstractComponentService implements ITuyaBlePlugin {

    private ITuyaBleController bleController;

    @Override
    public void init(Application app) {}

    @Override
    public void dependencies() {
        // Both device and MQTT plugins are declared as prerequisites of this one.
        dependsOn(ITuyaDevicePlugin.class);
        dependsOn(ITuyaMqttPlugin.class);
    }

    @Override
    public ITuyaBleManager getTuyaBleManager() {
        return new BleManagerWrapper();
    }

    @Override
    public ITuyaBleOperator getTuyaBleOperator() {
        return new BleOperatorAdapter();
    }

    @Override
    public synchronized ITuyaBleController getTuyaBleController() {
        if (bleController == null) {
            bleController = new BleController();
        }
        return bleController;
    }

    @Override
    public ITuyaBeaconManager getTuyaBeaconManager() {
        // Unlike the other getters, this returns the shared singleton, so every caller sees the
        // same beacon manager.
        return BeaconManager.getInstance();
    }
}
