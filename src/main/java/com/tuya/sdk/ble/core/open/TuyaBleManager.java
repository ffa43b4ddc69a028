/*
 * Exposes BLE device operations through a single enum constant: configuration, data-point
 * publishing, removal, factory reset, RSSI, firmware upgrade, connection tasks, raw transfer and
 * listener registration. Its only state is homeId. Each operation looks up
 * TuyaBleConnectorManager.getInstance() at call time, passes its arguments on and returns that
 * manager's result where there is one. homeId is written only by setGId and configTuyaBleDevice,
 * and it is never sent to the connector manager. Callers read it back through getHomeId.
 */
package com.tuya.sdk.ble.core.open;

import com.tuya.sdk.ble.core.response.OnBleNotifyListener;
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
 * TuyaBleConnectorManager instance.
 */
public enum TuyaBleManager {

    /**
     * The JVM creates this constant once, when the enum class is initialised, so every caller
     * shares the same homeId.
     */
    INSTANCE;

    /**
     * -1 is the value until setGId or configTuyaBleDevice runs. The field is public, so code can
     * also assign it directly and bypass both setters.
     */
    public long homeId = -1;

    TuyaBleManager() {
    }

    public long getHomeId() {
        return homeId;
    }

    /**
     * Only writes the homeId field that getHomeId reads. Nothing is forwarded to the connector
     * manager.
     */
    public void setGId(long gId) {
        this.homeId = gId;
    }

    /**
     * @param devUuid 设备ID
     */
    public void configTuyaBleDevice(long homeId, String devUuid, Map<String, Object> configData, ITuyaBleConfigListener configListener) {
        // homeId is recorded before forwarding. getHomeId therefore returns this value even if the
        // configuration then fails or is cancelled.
        this.homeId = homeId;
        TuyaBleConnectorManager.getInstance().configTuyaBleDevice(devUuid, configData, configListener);
    }

    /**
     * 取消配网逻辑
     *
     * @param devUuid 设备ID
     */
    public void configCancel(String devUuid) {
        // Cancellation is forwarded to stopConfig with the same devUuid used when configuration
        // started.
        TuyaBleConnectorManager.getInstance().stopConfig(devUuid);
    }

    /**
     * @param devUuid 设备ID
     */
    public int getConfigFlag(String devUuid) {
        return TuyaBleConnectorManager.getInstance().getConfigFlag(devUuid);
    }

    /**
     * publish dps
     *
     * @param devUuid 设备ID
     * @param dps     dps
     */
    public boolean publishDps(String devUuid, String dps, String sn, IResultCallback callback) {
        // The boolean and the callback both come straight from TuyaBleConnectorManager, with no handling
        // here.
        return TuyaBleConnectorManager.getInstance().publishDps(devUuid, dps, sn, callback);
    }

    /**
     * @param devUuid 设备ID
     */
    public void removeDevice(String devUuid, IResultCallback callback) {
        TuyaBleConnectorManager.getInstance().removeDevice(devUuid, callback);
    }

    /**
     * 恢复出厂设置
     *
     * @param devUuid 设备ID
     */
    public void resetFactory(String devUuid, IResultCallback callback) {
        TuyaBleConnectorManager.getInstance().resetFactory(devUuid, callback);
    }

    /**
     * @param devUuid 设备ID
     */
    public int requestRssi(String devUuid, BleRssiListener bleRssiListener) {
        // The int comes straight from the connector manager's requestRssi. The listener is handed
        // on unchanged.
        return TuyaBleConnectorManager.getInstance().requestRssi(devUuid, bleRssiListener);
    }

    /**
     * @param devId 设备ID
     */
    public int getBleDeviceStatus(String devId) {
        // Forwards to getDeviceStatus and returns its int unchanged.
        return TuyaBleConnectorManager.getInstance().getDeviceStatus(devId);
    }

    /**
     * @param devUuid             设备ID
     * @param dps                 dps
     * @param dataChannelListener 回调监听
     */
    public void sendDataChannelCommand(String devUuid, String dps, DataChannelListener dataChannelListener) {
        TuyaBleConnectorManager.getInstance().sendDataChannelCommand(devUuid, dps, dataChannelListener);
    }

    /**
     * @param devUuid 设备ID
     */
    public boolean deviceFirmwareUpgrade(String devUuid, int type, String version, String md5, OnBleUpgradeListener upgradeListener) {
        // The boolean is the connector manager's result, returned unchanged. The listener is
        // handed on as given.
        return TuyaBleConnectorManager.getInstance().deviceFirmwareUpgrade(devUuid, type, version, md5, upgradeListener);
    }

    /**
     * 查询所有的Dp点状态
     *
     * @param devUuid 设备ID
     */
    public String getAllDpsStatus(String devUuid) {
        // Reads the state through getPanelInitDpsPanel and returns its String unchanged.
        return TuyaBleConnectorManager.getInstance().getPanelInitDpsPanel(devUuid);
    }

    public void addBleConnectStatsListener(String uuid, BleConnectStatusListener bleConnectStatusListener) {
        // Connection-status listeners are keyed by uuid, not by mac.
        TuyaBleConnectorManager.getInstance().addBleConnectStatsListener(uuid, bleConnectStatusListener);
    }

    public void removeBleConnectStatsListener(String uuid) {
        // Removal takes only the uuid, so it goes by that key and no listener object is passed.
        TuyaBleConnectorManager.getInstance().removeBleConnectStatsListener(uuid);
    }

    public void registerTransferListener(String mac, OnBleDataTransferListener onBleDataTransferListener) {
        // Transfer listeners are keyed by mac, and the listener object is passed on both register
        // and unregister.
        TuyaBleConnectorManager.getInstance().registerTransferListener(mac, onBleDataTransferListener);
    }

    public void unregisterTransferListener(String mac, OnBleDataTransferListener onBleDataTransferListener) {
        TuyaBleConnectorManager.getInstance().unregisterTransferListener(mac, onBleDataTransferListener);
    }

    public void publishTransferData(String mac, byte[] content, IResultCallback callback) {
        TuyaBleConnectorManager.getInstance().publishTransferData(mac, content, callback);
    }

    public void notifyNoneForScan() {
        TuyaBleConnectorManager.getInstance().notifyNoneForScan();
    }

    public void addConnectTask(String mac) {
        // Queues a connection by mac alone. The list overload below takes full BleConnectBuilder
        // objects instead.
        TuyaBleConnectorManager.getInstance().addConnectTask(mac);
    }

    public void connectBleDevice(List<BleConnectBuilder> bleConnectBuilders) {
        // Forwards to the list overload of addConnectTask.
        TuyaBleConnectorManager.getInstance().addConnectTask(bleConnectBuilders);
    }

    public void disconnectLinkedIds(List<String> disconnectLinkedIds) {
        // Forwards to disconnectConnectedDevice with the list unchanged.
        TuyaBleConnectorManager.getInstance().disconnectConnectedDevice(disconnectLinkedIds);
    }

    public void uploadCacheData(String mac) {
        TuyaBleConnectorManager.getInstance().uploadCacheData(mac);
    }

    public boolean registerOnBLENotifyListener(String uuid, OnBleNotifyListener notifyListener) {
        // Returns the connector manager's boolean result for the registration.
        return TuyaBleConnectorManager.getInstance().registerOnBLENotifyListener(uuid, notifyListener);
    }

    public void unregisterBLENotifyListener(String uuid, OnBleNotifyListener notifyListener) {
        TuyaBleConnectorManager.getInstance().unregisterBLENotifyListener(uuid, notifyListener);
    }
}
