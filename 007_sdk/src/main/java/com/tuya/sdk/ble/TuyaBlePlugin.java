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
 * Registered as the ITuyaBlePlugin component. The getters differ in lifetime: each getter but the
 * beacon one builds a fresh object per call, so callers must not expect shared state between them.
 */
@TuyaComponentsService(ITuyaBlePlugin.class)
public class TuyaBlePlugin extends AbstractComponentService implements ITuyaBlePlugin {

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
    public ITuyaBleController getTuyaBleController() {
        return new BleController();
    }

    @Override
    public ITuyaBeaconManager getTuyaBeaconManager() {
        // Unlike the other getters, this returns the shared singleton, so every caller sees the
        // same beacon manager.
        return BeaconManager.getInstance();
    }
}
