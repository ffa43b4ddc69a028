/*
 * Asks the system whether the device supports Bluetooth Low Energy and whether Bluetooth is turned
 * on now.
 */
package com.tuya.sdk.panel.common.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

public class BluetoothUtils {
    public static boolean isBleSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBluetoothEnabled() {
        // Null on a device without Bluetooth, which then counts as disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
