/*
 * Static helpers that reach the adapter through the SDK's application Context and turn a missing
 * context, manager, adapter or device into a neutral result rather than an exception: false,
 * STATE_OFF, BOND_NONE, null or an empty list. Each call looks the manager and adapter up again,
 * so nothing is cached between calls.
 */
package com.tuya.sdk.blelib.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import com.tuya.smart.sdk.TuyaSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Bluetooth adapter: support, on/off, bond state, connected LE devices.
 */
public class BluetoothUtils {

    public static BluetoothManager getBluetoothManager() {
        Context context = TuyaSdk.getApplication();
        return context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public static BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = getBluetoothManager();
        // Without an application Context there is no manager, so this falls back to the platform's
        // default adapter.
        return manager == null ? BluetoothAdapter.getDefaultAdapter() : manager.getAdapter();
    }

    public static boolean isBleSupported() {
        Context context = TuyaSdk.getApplication();
        // Needs all three: a Context, an adapter and the LE system feature; any one missing gives
        // false.
        return context != null && getBluetoothAdapter() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBluetoothEnabled() {
        // Only STATE_ON counts, so an adapter that is still turning on reports false.
        return getBluetoothState() == BluetoothAdapter.STATE_ON;
    }

    public static int getBluetoothState() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        // No adapter is reported as STATE_OFF, the same as an adapter that is switched off.
        return adapter == null ? BluetoothAdapter.STATE_OFF : adapter.getState();
    }

    @SuppressWarnings("deprecation")
    public static boolean openBluetooth() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        // False both when there is no adapter and when enable() refuses the request.
        return adapter != null && adapter.enable();
    }

    @SuppressWarnings("deprecation")
    public static boolean closeBluetooth() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.disable();
    }

    public static BluetoothDevice getRemoteDevice(String mac) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        // checkBluetoothAddress wants upper-case hex in the form AA:BB:CC:DD:EE:FF, so a
        // lower-case address yields null here.
        return adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac) ? null : adapter.getRemoteDevice(mac);
    }

    public static int getBondState(String mac) {
        BluetoothDevice device = getRemoteDevice(mac);
        // An invalid address or missing adapter is reported as BOND_NONE, the same as a device
        // that is simply not bonded.
        return device == null ? BluetoothDevice.BOND_NONE : device.getBondState();
    }

    public static List<BluetoothDevice> getConnectedBluetoothLeDevices() {
        BluetoothManager manager = getBluetoothManager();
        // Only devices connected over the GATT profile; a fresh empty list when there is no
        // manager.
        return manager == null ? new ArrayList<BluetoothDevice>() : manager.getConnectedDevices(BluetoothProfile.GATT);
    }
}
