/*
 * Holds one BluetoothClient built from the application context. It is created on the first
 * synchronized getInstance call, and getTool returns that same client afterwards.
 */
package com.tuya.sdk.ble.core.manager;

import android.annotation.TargetApi;
import android.os.Build;

import com.tuya.sdk.blelib.BluetoothClient;
import com.tuya.smart.sdk.TuyaSdk;

/***
 * BLE 工具类管理者
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BLEToolManager {

    /**
     * Never replaced after construction, so every caller of getTool shares this client.
     */
    private BluetoothClient mClient;
    private static BLEToolManager sBLEToolManager = null;

    /***************************************constructor****************************************/
    private BLEToolManager() {
        mClient = new BluetoothClient(TuyaSdk.getApplication());
    }

    public static synchronized BLEToolManager getInstance() {
        if (sBLEToolManager == null) {
            sBLEToolManager = new BLEToolManager();
        }
        return sBLEToolManager;
    }

    public BluetoothClient getTool() {
        return mClient;
    }
}
