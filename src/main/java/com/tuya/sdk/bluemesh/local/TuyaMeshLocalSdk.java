package com.tuya.sdk.bluemesh.local;

import android.app.Application;

import com.tuya.sdk.bluemesh.local.activator.ITuyaLocalActivator;
import com.tuya.sdk.bluemesh.local.activator.TuyaLocalSubActivatorImpl;
import com.tuya.sdk.bluemesh.local.builder.MeshLocalConfigBuilder;
import com.tuya.smart.sdk.TuyaSdk;

/**
 * The local (BLE) side of the mesh SDK: the application its Bluetooth client runs in.
 */
public class TuyaMeshLocalSdk {

    public static Application getApplication() {
        // This class keeps no state; the application is always the one TuyaSdk holds.
        return TuyaSdk.getApplication();
    }

    /** The activator of classic mesh sub-devices. */
    public static ITuyaLocalActivator newTuyaLocalSubActivator(MeshLocalConfigBuilder builder) {
        // Each call builds a new activator with its own copy of the builder's devices.
        return new TuyaLocalSubActivatorImpl(builder);
    }
}
