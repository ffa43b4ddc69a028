/*
 * Lazily creates one shared holder whose BluetoothClient is built from the SDK application when
 * the holder is constructed; getInstance is synchronized, so concurrent first calls through it
 * create one holder.
 */
package com.tuya.sdk.bluetooth;

import android.annotation.TargetApi;
import android.os.Build;

import com.tuya.sdk.blelib.BluetoothClient;
import com.tuya.smart.sdk.TuyaSdk;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BluetoothClientHolder {

    public static BluetoothClientHolder instance;
    public BluetoothClient bluetoothClient = new BluetoothClient(TuyaSdk.getApplication());

    public static synchronized BluetoothClientHolder getInstance() {
        if (instance == null) {
            instance = new BluetoothClientHolder();
        }
        return instance;
    }

    public BluetoothClient getBluetoothClient() {
        return bluetoothClient;
    }
}
