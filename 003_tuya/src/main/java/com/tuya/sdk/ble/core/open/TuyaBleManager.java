package com.tuya.sdk.ble.core.open;

import com.tuya.sdk.bluetooth.BleDeviceManager;
import com.tuya.smart.android.ble.api.BleConnectStatusListener;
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
 * Process-wide singleton facade; every call except the homeId accessors forwards unchanged to the
 * BleDeviceManager instance.
 */
public enum TuyaBleManager {

    INSTANCE;

    /**
     * Stays -1 until configTuyaBleDevice runs, then holds the home of the most recent config
     * request, shared by all devices.
     */
    public long homeId = -1;

    TuyaBleManager() {
    }

    /**
     * Returns -1 if no device has been configured in this process yet.
     */
    public long getHomeId() {
        return homeId;
    }

    /**
     * @param devUuid 设备ID
     */
    public void configTuyaBleDevice(long homeId, String devUuid, Map<String, Object> configData, ITuyaBleConfigListener configListener) {
        // Stored before the config call so the value is already set when that call and its
        // listener run.
        this.homeId = homeId;
        BleDeviceManager.getInstance().configDevice(devUuid, configData, configListener);
    }

    /**
     * 取消配网逻辑
     *
     * @param devUuid 设备ID
     */
    public void configCancel(String devUuid) {
        BleDeviceManager.getInstance().cancelConfig(devUuid);
    }

    /**
     * @param devUuid 设备ID
     */
    public int getConfigFlag(String devUuid) {
        return BleDeviceManager.getInstance().getConfigFlag(devUuid);
    }

    /**
     * publish dps
     *
     * @param devUuid 设备ID
     * @param dps     dps
     */
    public boolean publishDps(String devUuid, String dps, String sn, IResultCallback callback) {
        // The boolean and the callback both come straight from BleDeviceManager, with no handling
        // here.
        return BleDeviceManager.getInstance().publishDps(devUuid, dps, sn, callback);
    }

    /**
     * @param devUuid 设备ID
     */
    public void removeDevice(String devUuid, IResultCallback callback) {
        BleDeviceManager.getInstance().removeDevice(devUuid, callback);
    }

    /**
     * 恢复出厂设置
     *
     * @param devUuid 设备ID
     */
    public void resetFactory(String devUuid, IResultCallback callback) {
        BleDeviceManager.getInstance().resetFactory(devUuid, callback);
    }

    /**
     * @param devUuid 设备ID
     */
    public int requestRssi(String devUuid, BleRssiListener bleRssiListener) {
        return BleDeviceManager.getInstance().requestRssi(devUuid, bleRssiListener);
    }

    /**
     * @param devId 设备ID
     */
    public int getBleDeviceStatus(String devId) {
        return BleDeviceManager.getInstance().getBleDeviceStatus(devId);
    }

    /**
     * @param devUuid             设备ID
     * @param dps                 dps
     * @param dataChannelListener 回调监听
     */
    public void sendDataChannelCommand(String devUuid, String dps, DataChannelListener dataChannelListener) {
        BleDeviceManager.getInstance().sendDataChannelCommand(devUuid, dps, dataChannelListener);
    }

    /**
     * @param devUuid 设备ID
     */
    public boolean deviceFirmwareUpgrade(String devUuid, int type, String version, String md5, OnBleUpgradeListener upgradeListener) {
        // Passes type, version and md5 through unchanged; none are checked here.
        return BleDeviceManager.getInstance().deviceFirmwareUpgrade(devUuid, type, version, md5, upgradeListener);
    }

    /**
     * 查询所有的Dp点状态
     *
     * @param devUuid 设备ID
     */
    public String getAllDpsStatus(String devUuid) {
        return BleDeviceManager.getInstance().getAllDpsStatus(devUuid);
    }

    /**
     * Listener is keyed by device UUID; removeBleConnectStatsListener takes the same UUID.
     */
    public void addBleConnectStatsListener(String uuid, BleConnectStatusListener bleConnectStatusListener) {
        BleDeviceManager.getInstance().addBleConnectStatusListener(uuid, bleConnectStatusListener);
    }

    /**
     * Removes by UUID alone, so the listener instance is not needed.
     */
    public void removeBleConnectStatsListener(String uuid) {
        BleDeviceManager.getInstance().removeBleConnectStatusListener(uuid);
    }

    /**
     * Keyed by MAC rather than UUID; unregister must pass the same MAC and listener.
     */
    public void registerTransferListener(String mac, OnBleDataTransferListener onBleDataTransferListener) {
        BleDeviceManager.getInstance().registerTransferListener(mac, onBleDataTransferListener);
    }

    public void unregisterTransferListener(String mac, OnBleDataTransferListener onBleDataTransferListener) {
        BleDeviceManager.getInstance().unregisterTransferListener(mac, onBleDataTransferListener);
    }

    public void publishTransferData(String mac, byte[] content, IResultCallback callback) {
        BleDeviceManager.getInstance().publishTransferData(mac, content, callback);
    }

    public void notifyNoneForScan() {
        BleDeviceManager.getInstance().notifyNoneForScan();
    }

    /**
     * Takes a MAC address, while most other device calls take a device UUID.
     */
    public void addConnectTask(String mac) {
        BleDeviceManager.getInstance().addConnectTask(mac);
    }

    public void connectBleDevice(List<BleConnectBuilder> bleConnectBuilders) {
        BleDeviceManager.getInstance().connectBleDevice(bleConnectBuilders);
    }

    public void disconnectLinkedIds(List<String> disconnectLinkedIds) {
        BleDeviceManager.getInstance().disconnectLinkedIds(disconnectLinkedIds);
    }

    public void uploadCacheData(String mac) {
        BleDeviceManager.getInstance().uploadCacheData(mac);
    }
}
