/*
 * Tells whether the Bluetooth adapter is now open, as one boolean.
 */
package com.tuya.smart.android.ble.api;

public interface BluetoothStateChangedListener {
    void onBluetoothStateChanged(boolean open);
}
