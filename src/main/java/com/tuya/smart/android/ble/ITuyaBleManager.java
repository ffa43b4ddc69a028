/*
 * Declares the single-mode calls, most keyed by a device id string, while the transfer calls use a
 * device UUID instead. Asynchronous results arrive through listeners or IResultCallback, whereas
 * isBleLocalOnline, getDeviceAllDps, scanFilter and getConfigDeviceFlag answer directly.
 */
package com.tuya.smart.android.ble;

import com.tuya.smart.android.ble.api.BleConnectStatusListener;
import com.tuya.smart.android.ble.api.BleLogCallback;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.List;
import java.util.Map;

/**
 * Single-mode BLE devices: connection, configuration, dps and OTA (handed out by ITuyaBlePlugin).
 */
public interface ITuyaBleManager {
    void notifyNoneForScan();

    void connectBleDevice(List<BleConnectBuilder> list);

    void addScanLinkTaskIds(String linkKey);

    void disconnectLinkedIds(List<String> list);

    /**
     * timeout is a long and the options map is passed through; the listener gets a DeviceBean on
     * success, or a code, a message and a handle on failure.
     */
    void startBleConfig(long timeout, String linkKey, Map<String, Object> options, ITuyaBleConfigListener listener);

    void stopBleConfig(String devId);

    boolean isBleLocalOnline(String devId);

    String getDeviceAllDps(String devId);

    /**
     * Takes the raw advertisement bytes together with the address and name and returns a String.
     */
    String scanFilter(byte[] scanData, String address, String name);

    void readBleRssi(String devId, BleRssiListener listener);

    void postDataChannel(String devId, String data, DataChannelListener listener);

    int getConfigDeviceFlag(String id);

    void registerBusinessLog(BleLogCallback callback);

    void unregisterBusinessLog(BleLogCallback callback);

    /**
     * type and folder and ver are passed as given; progress reaches OnBleUpgradeListener as an int
     * percent before success or failure.
     */
    void startBleOta(String devId, int type, String folder, String ver, OnBleUpgradeListener listener);

    void cancelBleOta(String devId);

    void registerDeviceConnectStatus(String devId, BleConnectStatusListener listener);

    /**
     * Unlike the transfer listener pair, this unregister takes only the device id, not the
     * listener instance.
     */
    void unregisterDevcieConnectStatus(String devId);

    void registerTransferListener(String devUUID, OnBleDataTransferListener listener);

    void unregisterTransferListener(String devUUID, OnBleDataTransferListener listener);

    void publishTransferData(String devUUID, byte[] data, IResultCallback callback);

    void publishDps(String devId, String dps, IResultCallback callback);

    void removeDeviceLocal(String devId, IResultCallback callback);

    void resetFactoryLocal(String devId, IResultCallback callback);
}
