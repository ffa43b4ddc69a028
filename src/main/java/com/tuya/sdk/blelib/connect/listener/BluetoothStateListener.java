/*
 * Single callback that receives the adapter's new on/off state as a boolean.
 */
package com.tuya.sdk.blelib.connect.listener;

public interface BluetoothStateListener {
    void onBluetoothStateChanged(boolean open);
}
