/*
 * Implements ITuyaBleManager mostly by forwarding each call to the TuyaBleManager.INSTANCE
 * singleton, often under a different method name there. Scan filtering parses raw advertising
 * bytes through BleScanner and turns a recognised device into a JSON string via
 * generateScanDevData. Calls that take a device id but need its uuid (publishing DPs, local
 * removal and factory reset) first look the DeviceBean up in ModuleBusiness. Business logging is
 * routed by handing the callback to BleLogger.INSTANCE.
 */
package com.tuya.sdk.bluetooth;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.smart.android.ble.ITuyaBleManager;
import com.tuya.smart.android.ble.api.BleConfigType;
import com.tuya.smart.android.ble.api.BleConnectStatusListener;
import com.tuya.smart.android.ble.api.BleLogCallback;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;
import java.util.Map;

public class BleManagerWrapper implements ITuyaBleManager {


    /**
     * Builds the JSON description of a scanned BLE device.
     */
    public static String generateScanDevData(String devUuId, String name, boolean isProductKey,
                                              String productId, int category, String uuid, String mac
            , boolean support5G, boolean isShare, boolean isBind) {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("id", devUuId);
        jsonObject.put("name", name);
        jsonObject.put("providerName", BleConfigType.PROVIDER_SINGLE_BLE.getType());
        jsonObject.put("configAction", "action_config");

        // Category 100 maps to CONFIG_TYPE_SINGLE and 200 to CONFIG_TYPE_WIFI; any other category
        // leaves configType out of the JSON.
        if (category == 100) {
            JSONObject bleJson = jsonObject;
            bleJson.put("configType", BleConfigType.CONFIG_TYPE_SINGLE.getType());
        } else if (category == 200) {
            JSONObject bleJson = jsonObject;
            bleJson.put("configType", BleConfigType.CONFIG_TYPE_WIFI.getType());
        }

        jsonObject.put("mac", mac);
        jsonObject.put("uuid", uuid);

        // productId is left out only when the device is both shared and bound; every other
        // combination includes it.
        if (!isShare || !isBind) {
            jsonObject.put("productId", productId);
        }

        //拼接字符串 product_key为true时为"1",5G"为true时为"1"
        String other = (isProductKey ? "1" : "0") + (support5G ? "1" : "0");
        // The two characters are read as a binary number: isProductKey true with support5G false
        // gives binary 10, so flag 2; both true give 3, both false give 0.
        jsonObject.put("flag", Integer.parseInt(other, 2));
        return jsonObject.toJSONString();
    }

    @Override
    public void notifyNoneForScan() {
        TuyaBleManager.INSTANCE.notifyNoneForScan();
    }

    @Override
    public void connectBleDevice(List<BleConnectBuilder> list) {
        TuyaBleManager.INSTANCE.connectBleDevice(list);
    }

    @Override
    public void addScanLinkTaskIds(String linkKey) {
        TuyaBleManager.INSTANCE.addConnectTask(linkKey);
    }

    @Override
    public void disconnectLinkedIds(List<String> list) {
        TuyaBleManager.INSTANCE.disconnectLinkedIds(list);
    }

    @Override
    public void startBleConfig(long timeout, String linkKey, Map<String, Object> options, ITuyaBleConfigListener listener) {
        TuyaBleManager.INSTANCE.configTuyaBleDevice(timeout, linkKey, options, listener);
    }

    @Override
    public void stopBleConfig(String devId) {
        TuyaBleManager.INSTANCE.configCancel(devId);
    }

    @Override
    public boolean isBleLocalOnline(String devId) {
        // 判断蓝牙是否连接，走本地
        return TuyaBleManager.INSTANCE.getBleDeviceStatus(devId) == 0xC;
    }

    @Override
    public String getDeviceAllDps(String devId) {
        return TuyaBleManager.INSTANCE.getAllDpsStatus(devId);
    }

    @Override
    public String scanFilter(byte[] scanData, String address, String name) {
        // Returns null when parseDevice yields no bean; otherwise the JSON gets an empty name and
        // the bean's devUuId as both id and uuid.
        BLEScanDevBean bleScanDevBean = BleScanner.getInstance().parseDevice(address, name, 0, scanData);
        if (bleScanDevBean != null) {
            return generateScanDevData(bleScanDevBean.devUuId, "",
                    bleScanDevBean.isProductKey, bleScanDevBean.productId,
                    bleScanDevBean.category, bleScanDevBean.devUuId,
                    bleScanDevBean.mac, bleScanDevBean.support5G,
                    bleScanDevBean.isShare, bleScanDevBean.isBind);
        }
        return null;
    }

    @Override
    public void readBleRssi(String devId, BleRssiListener listener) {
        TuyaBleManager.INSTANCE.requestRssi(devId, listener);
    }

    @Override
    public void postDataChannel(String devId, String data, DataChannelListener listener) {
        TuyaBleManager.INSTANCE.sendDataChannelCommand(devId, data, listener);
    }

    @Override
    public int getConfigDeviceFlag(String id) {
        return TuyaBleManager.INSTANCE.getConfigFlag(id);
    }


    @Override
    public void registerBusinessLog(BleLogCallback callback) {
        BleLogger.INSTANCE.setCallback(callback);
    }

    @Override
    public void unregisterBusinessLog(BleLogCallback callback) {
        // The argument is not checked; the logger's callback is set to null whichever callback is
        // passed.
        BleLogger.INSTANCE.setCallback(null);
    }

    @Override
    public void startBleOta(String devId, int type, String folder, String ver, OnBleUpgradeListener listener) {
        TuyaBleManager.INSTANCE.deviceFirmwareUpgrade(devId, type, folder, ver, listener);
    }

    @Override
    public void cancelBleOta(String devId) {

    }

    @Override
    public void registerDeviceConnectStatus(String devId, BleConnectStatusListener listener) {
        TuyaBleManager.INSTANCE.addBleConnectStatsListener(devId, listener);
    }

    @Override
    public void unregisterDevcieConnectStatus(String devId) {
        TuyaBleManager.INSTANCE.removeBleConnectStatsListener(devId);
    }

    @Override
    public void registerTransferListener(String devUUID, OnBleDataTransferListener listener) {
        // Transfer listeners are keyed by device uuid, unlike the connect status listeners above,
        // which are keyed by device id.
        TuyaBleManager.INSTANCE.registerTransferListener(devUUID, listener);
    }

    @Override
    public void unregisterTransferListener(String devUUID, OnBleDataTransferListener listener) {
        TuyaBleManager.INSTANCE.unregisterTransferListener(devUUID, listener);
    }

    @Override
    public void publishTransferData(String devUUID, byte[] data, IResultCallback callback) {
        TuyaBleManager.INSTANCE.publishTransferData(devUUID, data, callback);
    }

    @Override
    public void publishDps(String devId, String dps, IResultCallback callback) {
        // Publishing needs the device's uuid, so an id unknown to ModuleBusiness fails with code
        // error and message not found device; a null callback hears nothing.
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean != null) {
            TuyaBleManager.INSTANCE.publishDps(devId, dps, deviceBean.getUuid(), callback);
        } else {
            if (callback != null) {
                callback.onError("error", "not found device");
            }
        }
    }

    /**
     * The device's uuid, under which its link is kept; null for a device the homes don't hold.
     */
    private static String uuidOf(String devId) {
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        return deviceBean == null ? null : deviceBean.getUuid();
    }

    @Override
    public void removeDeviceLocal(String devId, IResultCallback callback) {
        // For an unknown devId uuidOf gives null, and that null is passed on unchanged.
        TuyaBleManager.INSTANCE.removeDevice(uuidOf(devId), callback);
    }

    @Override
    public void resetFactoryLocal(String devId, IResultCallback callback) {
        TuyaBleManager.INSTANCE.resetFactory(uuidOf(devId), callback);
    }
}
