/*
 * Static facade over BluetoothUtils: each method forwards one Bluetooth query or switch (LE
 * support, enabled flag, adapter state, turning the adapter on or off, bond state, connected LE
 * devices) and returns its result unchanged.
 */
package com.tuya.sdk.blescan.utils;

import android.bluetooth.BluetoothDevice;

import com.tuya.sdk.blelib.utils.BluetoothUtils;

import java.util.List;

public class BluetoothHelper {

    public static boolean isBleSupported() {
        return BluetoothUtils.isBleSupported();
    }

    public static boolean isBluetoothEnabled() {
        return BluetoothUtils.isBluetoothEnabled();
    }

    public static int getBluetoothState() {
        return BluetoothUtils.getBluetoothState();
    }

    public static boolean openBluetooth() {
        return BluetoothUtils.openBluetooth();
    }

    public static boolean closeBluetooth() {
        return BluetoothUtils.closeBluetooth();
    }

    public static int getBondState(String mac) {
        // The bond state is looked up by the device's MAC string exactly as passed in.
        return BluetoothUtils.getBondState(mac);
    }

    public static List<BluetoothDevice> getConnectedBluetoothLeDevices() {
        return BluetoothUtils.getConnectedBluetoothLeDevices();
    }

}
