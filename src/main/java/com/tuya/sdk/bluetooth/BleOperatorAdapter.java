/*
 * Implements ITuyaBleOperator as a stateless set of delegations. Filtered and typed scans go to
 * BleConfigScanManager. PendingIntent scans and RSSI reads go to BleClient's operator. Connections
 * and Bluetooth state listeners go to NormalBleConnectManager. Adapter queries and toggles go to
 * BluetoothHelper. No method keeps state of its own, so the order of calls matters only as far as
 * the delegates require it.
 */
package com.tuya.sdk.bluetooth;

import android.app.PendingIntent;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import com.tuya.sdk.ble.core.manager.DeviceScanCache;
import com.tuya.sdk.ble.core.manager.NormalBleConnectManager;
import com.tuya.sdk.blelib.connect.response.BleReadRssiResponse;
import com.tuya.sdk.blescan.utils.BluetoothHelper;
import com.tuya.smart.android.ble.ITuyaBleOperator;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.BluetoothStateChangedListener;
import com.tuya.smart.android.ble.api.LeConnectResponse;
import com.tuya.smart.android.ble.api.LeConnectStatusResponse;
import com.tuya.smart.android.ble.api.LeScanSetting;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TyBleScanResponse;

import java.util.List;

public class BleOperatorAdapter implements ITuyaBleOperator {

    @Override
    public void startLeScan(int mode, ScanType type, TyBleScanResponse callback) {
        // Scans by mode and ScanType, with results delivered to the given callback through
        // BleConfigScanManager.
        BleConfigScanManager.getInstance().startScanWithType(mode, type, callback);
    }

    @Override
    public void startLeScan(LeScanSetting setting, TyBleScanResponse callback) {
        // Variant that takes its scan options from a LeScanSetting object instead of a separate
        // mode and type.
        BleConfigScanManager.getInstance().startScan(setting, callback);
    }

    @Override
    public void clearLeCache() {
        // Clears both the shared scan cache and the scan manager's unbound-device list, so stale
        // devices are dropped from both places.
        DeviceScanCache.INSTANCE.clearCache();
        BleConfigScanManager.getInstance().clearUnbindDevices();
    }

    @Override
    public void stopLeScan() {
        BleConfigScanManager.getInstance().stopScan();
    }

    @Override
    public void startScan(List<ScanFilter> filters, ScanSettings settings, PendingIntent callbackIntent) {
        // Android PendingIntent-based scan that uses platform ScanFilter and ScanSettings.
        // stopScan takes the same PendingIntent to identify which scan to stop.
        BleClient.getInstance().getOperator().startScan(filters, settings, callbackIntent);
    }

    @Override
    public void stopScan(PendingIntent callbackIntent) {
        BleClient.getInstance().getOperator().stopScan(callbackIntent);
    }

    @Override
    public void connectBleDevice(String uuid, LeConnectResponse response) {
        // Connection, connection-status registration and disconnection are all keyed by uuid in
        // NormalBleConnectManager.
        NormalBleConnectManager.INSTANCE.connectBleDevice(uuid, response);
    }

    @Override
    public void registerBleConnectStatus(String uuid, LeConnectStatusResponse response) {
        NormalBleConnectManager.INSTANCE.registerBleConnectStatus(uuid, response);
    }

    @Override
    public void unregisterBleConnectStatus(String uuid) {
        NormalBleConnectManager.INSTANCE.unregisterBleConnectStatus(uuid);
    }

    @Override
    public void disconnectBleDevice(String uuid) {
        NormalBleConnectManager.INSTANCE.disconnectBleDevice(uuid);
    }

    @Override
    public void readBluetoothRssi(String uuid, BleRssiListener rssiListener) {
        BleClient.getInstance().getOperator().readRssi(uuid, new BleReadRssiResponse() {
            // Converts the response code into a boolean: 0 means success, and any other code means
            // failure. The reading is passed on as is.
            public void handleRssi(int code, Integer integer) {
                if (rssiListener != null) {
                    rssiListener.onResult(code == 0, integer);
                }
            }

            @Override
            public void onResponse(int i, Object o) {
                // The response value is cast to Integer, so a null value reaches the listener as
                // null.
                handleRssi(i, (Integer) o);
            }
        });
    }

    @Override
    public boolean isBluetoothOpened() {
        return BluetoothHelper.isBluetoothEnabled();
    }

    @Override
    public boolean openBluetooth() {
        return BluetoothHelper.openBluetooth();
    }

    @Override
    public boolean closeBluetooth() {
        return BluetoothHelper.closeBluetooth();
    }

    @Override
    public boolean isBleSupported() {
        return BluetoothHelper.isBleSupported();
    }

    @Override
    public int getBondState(String uuid) {
        // Returns the bond state that BluetoothHelper reports for the given uuid.
        return BluetoothHelper.getBondState(uuid);
    }

    @Override
    public void registerBluetoothStateListener(BluetoothStateChangedListener listener) {
        // Bluetooth on/off listeners are held by NormalBleConnectManager, which is also where they
        // must be unregistered.
        NormalBleConnectManager.INSTANCE.registerBluetoothStateListener(listener);
    }

    @Override
    public void unregisterBluetoothStateListener(BluetoothStateChangedListener listener) {
        NormalBleConnectManager.INSTANCE.unregisterBluetoothStateListener(listener);
    }
}
