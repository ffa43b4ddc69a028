package com.tuya.sdk.bluemesh.local;

import android.app.Application;

import com.tuya.smart.sdk.TuyaSdk;

/**
 * The local (BLE) side of the mesh SDK: the application its Bluetooth client runs in.
 */
public class TuyaMeshLocalSdk {

    public static Application getApplication() {
        return TuyaSdk.getApplication();
    }
}
