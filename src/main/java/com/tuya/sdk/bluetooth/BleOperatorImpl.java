/*
 * Implements the public BLE operator interface by delegating each call to another component.
 * Pairing scans go to the BleConfigScanner singleton, and raw platform scans and RSSI reads go to
 * the client held by BluetoothClientHolder. Connections go to NormalBleConnectManager, and adapter
 * state comes from BluetoothHelper. The class keeps no state of its own, so its calls follow
 * whatever ordering those components require.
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
import com.tuya.smart.android.ble.api.LeConnectResponse;
import com.tuya.smart.android.ble.api.LeConnectStatusResponse;
import com.tuya.smart.android.ble.api.LeScanSetting;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TyBleScanResponse;

import java.util.List;

public class BleOperatorImpl implements ITuyaBleOperator {

    @Override
    public void startLeScan(int timeType, ScanType scanType, TyBleScanResponse scanResponse) {
        BleConfigScanner.getInstance().startScan(timeType, scanType, scanResponse);
    }

    @Override
    public void startLeScan(LeScanSetting scanSetting, TyBleScanResponse scanResponse) {
        BleConfigScanner.getInstance().startScan(scanSetting, scanResponse);
    }
    @Override
    public void clearLeCache() {
        // Empties the scan cache first and then drops the scanner's list of unbound devices, so
        // both sources of previously seen devices are reset together.
        DeviceScanCache.INSTANCE.clearCache();
        BleConfigScanner.getInstance().clearUnbindDevices();
    }

    @Override
    public void stopLeScan() {
        BleConfigScanner.getInstance().stopScan();
    }

    @Override
    public void startScan(List<ScanFilter> filterList, ScanSettings scanSettings, PendingIntent intent) {
        BluetoothClientHolder.getInstance().getBluetoothClient().startScan(filterList, scanSettings,intent);
    }

    @Override
    public void stopScan(PendingIntent intent) {
        BluetoothClientHolder.getInstance().getBluetoothClient().stopScan(intent);
    }

    /**
     * Connection calls are keyed by devId, so registering and unregistering a status listener must
     * use the same id.
     */
    @Override
    public void connectBleDevice(String devId, LeConnectResponse response) {
        NormalBleConnectManager.INSTANCE.connectBleDevice(devId, response);
    }

    @Override
    public void registerBleConnectStatus(String devId, LeConnectStatusResponse response) {
        NormalBleConnectManager.INSTANCE.registerBleConnectStatus(devId, response);
    }

    @Override
    public void unregisterBleConnectStatus(String devId) {
        NormalBleConnectManager.INSTANCE.unregisterBleConnectStatus(devId);
    }

    @Override
    public void disconnectBleDevice(String devId) {
        NormalBleConnectManager.INSTANCE.disconnectBleDevice(devId);
    }

    /**
     * Wraps the listener in a client response that maps result code 0 to success and passes the
     * RSSI value through unchanged; with a null listener the read still runs but its result is
     * discarded.
     */
    @Override
    public void readBluetoothRssi(String devId, final BleRssiListener listener) {
        BluetoothClientHolder.getInstance().getBluetoothClient().readRssi(devId, new BleReadRssiResponse() {
            @Override
            public void onResponse(int code, Integer data) {
                if (listener != null) {
                    listener.onResult(code == 0, data);
                }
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
    public int getBondState(String mac) {
        return BluetoothHelper.getBondState(mac);
    }

}
