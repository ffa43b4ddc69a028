/*
 * Caches the default Bluetooth adapter and reports its power state, returning 0 when no adapter
 * exists, which never equals STATE_ON.
 */
package com.tuya.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;

public class BluetoothAdapterUtils {
    public static BluetoothAdapter sBluetoothAdapter;

    public static boolean isBluetoothEnabled() {
        return getBluetoothState() == BluetoothAdapter.STATE_ON;
    }

    public static int getBluetoothState() {
        BluetoothAdapter bluetoothAdapter = getAdapter();
        if (bluetoothAdapter == null)
            return 0;
        else
            return bluetoothAdapter.getState();
    }

    public static BluetoothAdapter getAdapter() {
        // While the default adapter is null, each call asks for it again.
        if (sBluetoothAdapter == null)
            sBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return sBluetoothAdapter;
    }

}
