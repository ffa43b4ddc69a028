/*
 * Declares the full set of operations on one Bluetooth LE device handle: connection and its
 * listeners, activation with network credentials, pairing, data point commands, raw byte writes,
 * RSSI reads, firmware upgrade and controller records. Results come back asynchronously through
 * the callback or listener passed to each method. Status, data, connect and data-transfer
 * listeners come as add/remove pairs so a caller can detach them. release is documented as freeing
 * both the connection and its listeners, so it ends the handle's use.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.controller.bean.ControllerBean;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.List;
import java.util.Map;

public interface BleDevice {
    /**
     * 释放连接，释放Listener
     */
    void release();

    /**
     * 重置设备
     */
    void resetDevice();

    /**
     * 添加连接状态变化Listener
     */
    void addConnectListener(ConfigListener connectListener);

    void removeConnectListener(ConfigListener connectListener);

    void removeStatusListener(ValueCallback statusListener);

    void addStatusListener(ValueCallback statusListener);

    String getUuid2();

    String getUuid();

    String getDeviceId();

    boolean isConnected();

    void stopActivator();

    /**
     * Takes every activation input in one call: QR-code mode and union-device flags, a token, a
     * config type, two SSID arguments plus a password, device id, country, and extra parameters in
     * a map; stopActivator is the matching stop.
     */
    void startActivator(boolean qrCodeMode, boolean createUnionDevice, String token, int configType, String ssid, String passwd, String deviceId, String country, String wifiSSID, boolean noLongerRemind, boolean autoAddToDevList, Map<String, Object> extraParams);

    void connect2(IResultCallback callback);

    void queryInfo(IResultCallback callback);

    long getStartTime();

    void stopScan();

    boolean isPaired();

    void pairDevice(String deviceId, String devUuid, IResultCallback callback);

    void startPairing();

    int getRetryCount();

    void disconnect2();

    void sendDpList(List<String> dps, IResultCallback callback);

    void upgradeDevice(String deviceId, int productType, String currentFirmwareVersion, OnBleUpgradeListener upgradeListener);

    void removeDataListener(ActivatorCallback dataListener);

    void addDataListener(ActivatorCallback dataListener);

    void clearCache();

    void setDataChannelListener(DataChannelListener dataChannelListener);

    void open();

    void sendData(String deviceId, int protocolId, DataChannelListener dataChannelListener);

    BLEDpResponseBean getDpResponse();

    int requestRssi(BleRssiListener rssiListener);

    void addDataTransferListener(OnBleDataTransferListener dataTransferListener);

    void removeDataTransferListener(OnBleDataTransferListener dataTransferListener);

    /**
     * Sends an already encoded byte array and reports through IResultCallback, unlike sendData,
     * which takes a protocol id and a DataChannelListener.
     */
    void writeBytes(byte[] data, IResultCallback callback);

    void addController(ControllerBean bean);

    void updateController(ControllerBean bean);

    int getState();

    void requestDp(int dpsId, Map<String, Object> dps, VoidCallback callback);

    void sendDpCommand(int cmd, Map<String, Object> dps, ObjectCallback callback);
    void close();
}
