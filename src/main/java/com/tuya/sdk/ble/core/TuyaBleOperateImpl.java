/*
 * Adapts the ITuyaBleOperator calls onto existing SDK singletons and keeps no state of its own.
 * Configuration scans go through BLEConfigScanner. Raw system scans and RSSI reads go through the
 * tool from BLEToolManager. Connections and connect-status listeners are handled by
 * NormalBleConnectManager. Adapter and bond queries are answered by BluetoothHelper.
 */
package com.tuya.sdk.ble.core;

import android.app.PendingIntent;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import com.tuya.sdk.ble.core.manager.BLEConfigScanner;
import com.tuya.sdk.ble.core.manager.BLEToolManager;
import com.tuya.sdk.ble.core.manager.DeviceScanCache;
import com.tuya.sdk.ble.core.manager.NormalBleConnectManager;
import com.tuya.sdk.blelib.connect.response.BleReadRssiResponse;
import com.tuya.sdk.blescan.utils.BluetoothHelper;
import com.tuya.smart.android.ble.ITuyaBleOperator;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.LeConnectResponse;
import com.tuya.smart.android.ble.api.LeConnectStatusResponse;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TyBleScanResponse;

import java.util.List;

public class TuyaBleOperateImpl implements ITuyaBleOperator {
    @Override
    public void startLeScan(int timeOut, ScanType type, TyBleScanResponse scanResponse) {
        // The timeout and scan type are passed through unchanged; results arrive on scanResponse
        // from the scanner.
        BLEConfigScanner.getInstance().startScanWith(timeOut,type,scanResponse);
    }

    @Override
    public void clearLeCache() {
        // Both caches are cleared, the shared device scan cache and the config scanner's own, so
        // neither keeps stale results.
        DeviceScanCache.INSTANCE.clearCache();
        BLEConfigScanner.getInstance().clearCache();
    }

    @Override
    public void stopLeScan() {
        BLEConfigScanner.getInstance().stopScan();
    }

    @Override
    public void startScan(List<ScanFilter> filters, ScanSettings settings, PendingIntent callbackIntent) {
        // Android's PendingIntent-based scan delivers results to the intent rather than to a
        // callback; stopScan identifies the scan by the same PendingIntent.
        BLEToolManager.getInstance().getTool().startScan(filters,settings,callbackIntent);
    }

    @Override
    public void stopScan(PendingIntent callbackIntent) {
        BLEToolManager.getInstance().getTool().stopScan(callbackIntent);
    }

    @Override
    public void connectBleDevice(String devId, LeConnectResponse responseCallback) {
        // Connecting is keyed by devId, while the status, unregister and disconnect calls below
        // are keyed by uuid.
        NormalBleConnectManager.INSTANCE.connectBleDevice(devId,responseCallback);
    }

    @Override
    public void registerBleConnectStatus(String uuid, LeConnectStatusResponse statusCallback) {
        NormalBleConnectManager.INSTANCE.registerBleConnectStatus(uuid,statusCallback);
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
    public void readBluetoothRssi(final String address, final BleRssiListener rssiListener) {
        BLEToolManager.getInstance().getTool().readRssi(address, new BleReadRssiResponse() {
            @Override
            public void onResponse(final int code, final Integer data) {
                if (rssiListener!=null){
                    // Only result code 0 counts as success; any other code gives false, and the
                    // value is passed through as received. For example, code 0 with -60 gives
                    // onResult(true, -60).
                    rssiListener.onResult(code==0,data);
                }
            }

        });
    }

    @Override
    public boolean isBluetoothOpened() {
        // Adapter queries and toggles return the helper's boolean directly, with no caching here.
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
    public int getBondState(String address) {
        // The bond state for the given address comes straight from the helper.
        return BluetoothHelper.getBondState(address);
    }
}
