/*
 * Declares a narrower device contract than BleDevice. It has connect rather than connect2 and
 * takes a BleConnectListener instead of a ConfigListener. It has no activation start, no data
 * point commands, no status listeners and no connect listener removal. Calls report results
 * asynchronously through the callback or listener each one takes.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.controller.bean.ControllerBean;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.sdk.api.IResultCallback;

public interface BleDeviceApi {
    void release();

    void stopActivator();

    void stopScan();

    void resetDevice();

    void queryInfo(IResultCallback callback);

    void connect(IResultCallback callback);

    boolean isConnected();

    String getUuid();

    void addController(ControllerBean bean);

    int getState();

    void addConnectListener(BleConnectListener connectListener);

    boolean isPaired();

    long getStartTime();

    void pairDevice(String deviceId, String devUuid, IResultCallback callback);

    /**
     * Takes the same parameters as BleDevice.upgradeDevice under other names: uuid, type and
     * version match deviceId, productType and currentFirmwareVersion by position.
     */
    void upgradeDevice(String uuid, int type, String version, OnBleUpgradeListener upgradeListener);

    void clearCache();

    void setDataChannelListener(DataChannelListener dataChannelListener);

    void open();

    int requestRssi(BleRssiListener rssiListener);

    BLEDpResponseBean getDpResponse();

    void addDataTransferListener(OnBleDataTransferListener dataTransferListener);

    void removeDataTransferListener(OnBleDataTransferListener dataTransferListener);

    void writeBytes(byte[] data, IResultCallback callback);
}
