/*
 * Declares low-level calls on the phone's Bluetooth adapter: LE scans, connecting and watching
 * devices by id, reading rssi and switching the adapter. Scans and connects answer through
 * response interfaces. The adapter calls return booleans at once, and getBondState returns an int
 * for a MAC.
 */
package com.tuya.smart.android.ble;

import android.app.PendingIntent;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.BluetoothStateChangedListener;
import com.tuya.smart.android.ble.api.LeConnectResponse;
import com.tuya.smart.android.ble.api.LeConnectStatusResponse;
import com.tuya.smart.android.ble.api.LeScanSetting;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TyBleScanResponse;

import java.util.List;

/**
 * Plain BLE operations: LE scan, connect by address, rssi, adapter state (handed out by ITuyaBlePlugin).
 */
public interface ITuyaBleOperator {
    void startLeScan(int timeout, ScanType scanType, TyBleScanResponse response);

    /**
     * This overload and both state-listener methods are default methods with empty bodies, so an
     * implementation that does not override them does nothing when they are called.
     */
    default void startLeScan(LeScanSetting setting, TyBleScanResponse response) {
    }

    void clearLeCache();

    void stopLeScan();

    /**
     * Takes the platform's ScanFilter list, ScanSettings and a PendingIntent; stopScan also takes
     * a PendingIntent.
     */
    void startScan(List<ScanFilter> filters, ScanSettings settings, PendingIntent intent);

    void stopScan(PendingIntent intent);

    void connectBleDevice(String devId, LeConnectResponse response);

    void registerBleConnectStatus(String devId, LeConnectStatusResponse response);

    void unregisterBleConnectStatus(String devId);

    void disconnectBleDevice(String devId);

    void readBluetoothRssi(String devId, BleRssiListener listener);

    boolean isBluetoothOpened();

    boolean openBluetooth();

    boolean closeBluetooth();

    boolean isBleSupported();

    int getBondState(String mac);

    default void registerBluetoothStateListener(BluetoothStateChangedListener listener) {
    }

    default void unregisterBluetoothStateListener(BluetoothStateChangedListener listener) {
    }
}
