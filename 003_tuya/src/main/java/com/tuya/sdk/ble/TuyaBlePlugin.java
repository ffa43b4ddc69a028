/*
 * Registers the BLE component with the component service layer. It hands out BLE manager and
 * operator objects and declares that it needs the device and MQTT plugins. Its init does nothing.
 */
package com.tuya.sdk.ble;

import android.app.Application;

import com.tuya.sdk.bluetooth.BleManagerWrapper;
import com.tuya.sdk.bluetooth.BleOperatorImpl;
import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.smart.android.ble.ITuyaBleManager;
import com.tuya.smart.android.ble.ITuyaBleOperator;
import com.tuya.smart.components.annotation.TuyaComponentsService;
import com.tuya.smart.interior.api.ITuyaBlePlugin;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaMqttPlugin;

/**
 * Ble Plugin
 *
 */
@TuyaComponentsService(ITuyaBlePlugin.class)
public class TuyaBlePlugin extends AbstractComponentService implements ITuyaBlePlugin {

    @Override
    public void init(Application context) {
    }

    @Override
    public ITuyaBleManager getTuyaBleManager() {
        // Builds a new wrapper on every call, so the plugin keeps no manager state between
        // callers.
        return new BleManagerWrapper();
    }


    @Override
    public ITuyaBleOperator getTuyaBleOperator() {
        // Each call likewise returns a separate operator instance.
        return new BleOperatorImpl();
    }
    @Override
    public void dependencies() {
        dependsOn(ITuyaDevicePlugin.class);
        dependsOn(ITuyaMqttPlugin.class);
    }

}
