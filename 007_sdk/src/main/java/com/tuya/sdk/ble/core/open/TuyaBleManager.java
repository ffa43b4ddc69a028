/*
 * Single-instance facade over ConnectManager for a Bluetooth LE device layer. Apart from the home
 * id accessors, every method fetches ConnectManager.getInstance() on each call and forwards its
 * arguments unchanged, returning whatever that call returns. The only state held here is gId.
 * configTuyaBleDevice and setGId write it and getHomeId reads it, so callers see the id from the
 * most recent configuration or explicit set. Several methods forward to a manager method with a
 * different name, so the forwarding target is where behaviour must be traced.
 */
package com.tuya.sdk.ble.core.open;

import com.tuya.sdk.bluetooth.ConnectManager;
import com.tuya.smart.android.ble.api.BleConnectStatusListener;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.List;
import java.util.Map;

/**
 * The single INSTANCE constant makes this enum a process-wide singleton, so gId is shared by every
 * caller.
 */
public enum TuyaBleManager {

    INSTANCE;

    /**
     * Home id for device configuration; it is -1 until configTuyaBleDevice or setGId stores a
     * value, and it is public, so it can also be written directly.
     */
    public long gId = -1;


    public long getHomeId() {
        return gId;
    }

    public void setGId(long gId) {
        this.gId = gId;
    }


    /**
     * Stores homeId before configuration starts, so getHomeId returns it while
     * configTuyaBleDevice2 runs; homeId itself is not passed to the manager.
     */
    public void configTuyaBleDevice(long homeId, String uuid, Map<String, Object> beaconMap, ITuyaBleConfigListener tuyaBleConfigListener) {
        this.gId = homeId;
        ConnectManager.getInstance().configTuyaBleDevice2(uuid, beaconMap, tuyaBleConfigListener);
    }

    public void configCancel(String uuid) {
        ConnectManager.getInstance().stopConfig(uuid);
    }

    /**
     * Returns the manager's isSupport5G result for the uuid as an int, not a boolean.
     */
    public int getConfigFlag(String uuid) {
        return  ConnectManager.getInstance().isSupport5G(uuid);
    }

    /**
     * Returns the boolean from the manager's publishDps directly and hands the callback over
     * unchanged.
     */
    public boolean publishDps(String nodeId, String dpsJson, String hexBlob, IResultCallback callback) {
        return ConnectManager.getInstance().publishDps(nodeId,dpsJson,hexBlob,callback);
    }

    public void queryDps(String nodeId, List<String> dpListJson, IResultCallback callback) {
        ConnectManager.getInstance().queryDps(nodeId,dpListJson,callback);
    }

    /**
     * Maps to stopDevice on the manager.
     */
    public void removeDevice(String nodeId, IResultCallback callback) {
        ConnectManager.getInstance().stopDevice(nodeId,callback);
    }

    /**
     * Maps to cancelDevice on the manager rather than to a separately named reset call.
     */
    public void resetFactory(String nodeId, IResultCallback callback) {
        ConnectManager.getInstance().cancelDevice(nodeId,callback);
    }

    public boolean isBleCommunicationNodeFirst(String nodeId) {
        int netStatus = ConnectManager.getInstance().getTaskState(nodeId);
        L.i("tyble_communication", "isBleCommunicationNodeFirst: getDeviceNetStatus = " + netStatus);
        // True only when the manager's task state for nodeId is exactly 0; any other value,
        // negatives included, gives false. The state is logged first under the tyble_communication
        // tag.
        if (netStatus == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the int from readRssi; the RSSI reading itself arrives through bleRssiListener.
     */
    public int requestRssi(String uuid, BleRssiListener bleRssiListener) {
        return ConnectManager.getInstance().readRssi(uuid, bleRssiListener);
    }

    public int getBleDeviceStatus(String dId) {
        return ConnectManager.getInstance().getConnectStatus(dId);
    }

    public void sendDataChannelCommand(String devId, String cmd, DataChannelListener dataChannelListener) {
        ConnectManager.getInstance().controlDataChannel(devId,cmd,dataChannelListener);
    }

    /**
     * Overload that passes a parameter map instead of a device id and command string.
     */
    public void sendDataChannelCommand(Map<String, Object> map, DataChannelListener dataChannelListener) {
        ConnectManager.getInstance().controlDataChannel(map,dataChannelListener);
    }

    /**
     * Hands the protocol number, firmware URL and MD5 to upgradeDevice and returns its boolean;
     * progress arrives on onBleUpgradeListener.
     */
    public boolean deviceFirmwareUpgrade(String devId, int ptl, String firmwareUrl, String firmwareMd5,
                                         OnBleUpgradeListener onBleUpgradeListener) {

        return ConnectManager.getInstance().upgradeDevice(devId,ptl,firmwareUrl,firmwareMd5,onBleUpgradeListener);
    }

    public String getAllDpsStatus(String devId) {
        return ConnectManager.getInstance().getDeviceDpsJson(devId);
    }

    public void addBleConnectStatsListener(String devId, BleConnectStatusListener bleConnectStatusListener) {
        ConnectManager.getInstance().addStatusListener(devId,bleConnectStatusListener);
    }

    /**
     * Removes by device id alone, whereas unregisterTransferListener also needs the listener
     * instance.
     */
    public void removeBleConnectStatsListener(String devId) {
        ConnectManager.getInstance().removeStatusListener(devId);
    }

    public void registerTransferListener(String devId, OnBleDataTransferListener listener) {
        ConnectManager.getInstance().addDataTransferListener(devId,listener);
    }

    public void unregisterTransferListener(String devId, OnBleDataTransferListener listener) {
        ConnectManager.getInstance().removeDataTransferListener(devId,listener);
    }

    public void publishTransferData(String devId, byte[] data, IResultCallback callback) {
        ConnectManager.getInstance().sendData(devId,data,callback);
    }


    /**
     * Clears the manager's scan targets through clearTargets.
     */
    public void notifyNoneForScan() {
        ConnectManager.getInstance().clearTargets();
    }

    /**
     * 新增连接备选设备
     */
    public void addConnectTask(String uuid) {
        // Queues a candidate by uuid through addConnectTask2, while connectBleDevice passes full
        // builders to addConnectTask3.
        ConnectManager.getInstance().addConnectTask2(uuid);
    }

    /**
     * 新建对应设备的连接任务
     */
    public void connectBleDevice(List<BleConnectBuilder> connectBuilders) {
        ConnectManager.getInstance().addConnectTask3(connectBuilders);
    }

    /**
     * 动态删除连接任务
     */
    public void disconnectBleDevice(List<BleConnectBuilder> connectBuilders) {
        ConnectManager.getInstance().releaseTasks(connectBuilders);
    }

    /**
     * 按设备 id 动态删除连接任务
     */
    public void disconnectLinkedIds(List<String> mDevIdList) {
        // Releases tasks by a list of device ids instead of by builders as in disconnectBleDevice.
        ConnectManager.getInstance().releaseTasksByDevIds(mDevIdList);
    }


    /**
     * 唤醒设备
     */
    public void uploadCacheData(String datapoints) {
        // Forwards the datapoints string to wakeUpDevice; nothing is cached in this class.
        ConnectManager.getInstance().wakeUpDevice(datapoints);
    }

}
