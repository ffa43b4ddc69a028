/*
 * Implements the ITuyaBleManager API as a thin facade: most methods pass their arguments unchanged
 * to the TuyaBleManager.INSTANCE singleton, so connections, listeners and configuration tasks are
 * kept there. A few methods add logic of their own. isBleLocalOnline checks the device record
 * before the link status, and scanFilter turns a raw advertisement into a JSON description. The
 * log registration methods set or clear the single callback held by BusinessLog.
 */
package com.tuya.sdk.ble.core;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.ble.BusinessLog;
import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.manager.BLEScanner;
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

public class OpenBleManager implements ITuyaBleManager {

    /**
     * Builds with fastjson the JSON string that scanFilter returns; the provider name and the
     * config action are the same constants for every device.
     */
    private static String generateScanDevData(
            String devId,
            String devName,
            boolean isProductKey,
            String productId,
            int category,
            String uuid,
            String mac,
            boolean support5G,
            boolean isShare,
            boolean isBind) {
        JSONObject object = new JSONObject();
        object.put("id", devId);
        object.put("name", devName);
        object.put("providerName", BleConfigType.PROVIDER_SINGLE_BLE.getType());
        object.put("configAction", "action_config");

        // Only categories 100 and 200 set configType; any other category leaves the key out rather
        // than using a default.
        if (category == 100) {
            object.put("configType", BleConfigType.CONFIG_TYPE_SINGLE.getType());
        } else if (category == 200) {
            object.put("configType", BleConfigType.CONFIG_TYPE_WIFI.getType());
        }
        object.put("mac", mac);
        object.put("uuid", uuid);

        // productId is left out only when the device is both shared and bound; every other
        // combination includes it.
        if (!isShare || !isBind) {
            object.put("productId", productId);
        }

        // two-bit flag: high bit = product key, low bit = 5G support
        String flag = support5G ? "1" : "0";
        // The product-key bit is prepended as the high bit, so the string always has exactly two
        // binary digits.
        if (isProductKey) {
            flag = "1" + flag;
        } else {
            flag = "0" + flag;
        }

        // Parsed in base 2: a product key without 5G gives "10", stored as 2; both set gives "11",
        // stored as 3; neither gives 0.
        object.put("flag", Integer.parseInt(flag, 2));
        return object.toJSONString();
    }

    @Override
    public void notifyNoneForScan() {
        TuyaBleManager.INSTANCE.notifyNoneForScan();
    }

    @Override
    public void connectBleDevice(List<BleConnectBuilder> connBuilderList) {
        TuyaBleManager.INSTANCE.connectBleDevice(connBuilderList);
    }

    @Override
    public void addScanLinkTaskIds(String scanIdKey) {
        TuyaBleManager.INSTANCE.addConnectTask(scanIdKey);
    }

    @Override
    public void disconnectLinkedIds(List<String> disconnList) {
        TuyaBleManager.INSTANCE.disconnectLinkedIds(disconnList);
    }

    @Override
    public void startBleConfig(long homeId, String uuid, Map<String, Object> options, ITuyaBleConfigListener listener) {
        TuyaBleManager.INSTANCE.configTuyaBleDevice(homeId, uuid, options, listener);
    }

    @Override
    public void stopBleConfig(String uuid) {
        TuyaBleManager.INSTANCE.configCancel(uuid);
    }

    @Override
    public boolean isBleLocalOnline(String devId) {
        // A virtual device counts as online before any link lookup, so it reports online even
        // without a BLE connection.
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean != null) {
            if (deviceBean.isVirtual()) {
                return true;
            }
        }
        // A device that has no record, or a record that is not virtual, is online only when its
        // link status is LINK_STATUS_ONLINE (12); offline (10) and linking (11) both give false.
        int status = TuyaBleManager.INSTANCE.getBleDeviceStatus(devId);
        return status == ConnectConstant.LINK_STATUS_ONLINE;
    }

    @Override
    public String getDeviceAllDps(String devId) {
        return TuyaBleManager.INSTANCE.getAllDpsStatus(devId);
    }

    @Override
    public String scanFilter(byte[] scanRecord, String name, String address) {
        // The scanner decides whether the advertisement belongs to a recognised device; 0 is
        // passed as its third argument.
        BLEScanDevBean scanDevBean = BLEScanner.getInstance().onDeviceFounded(name, address, 0, scanRecord);
        if (scanDevBean != null) {
            // The device uuid fills both the id and the uuid fields, and the name is left empty.
            return generateScanDevData(scanDevBean.devUuId,
                    "",
                    scanDevBean.isProductKey,
                    scanDevBean.productId,
                    scanDevBean.category,
                    scanDevBean.devUuId,
                    scanDevBean.mac,
                    scanDevBean.support5G,
                    scanDevBean.isShare,
                    scanDevBean.isBind);
        }
        // Null means the scanner did not accept the advertisement, so callers must handle a null
        // result.
        return null;
    }

    @Override
    public void readBleRssi(String devId, BleRssiListener listener) {
        TuyaBleManager.INSTANCE.requestRssi(devId, listener);
    }

    @Override
    public void postDataChannel(String devId, String cmd, DataChannelListener listener) {
        TuyaBleManager.INSTANCE.sendDataChannelCommand(devId, cmd, listener);
    }

    @Override
    public int getConfigDeviceFlag(String uuid) {
        return TuyaBleManager.INSTANCE.getConfigFlag(uuid);
    }

    /**
     * BusinessLog holds only one callback, so registering a second one replaces the first.
     */
    @Override
    public void registerBusinessLog(BleLogCallback callback) {
        BusinessLog.mInstance.setCallback(callback);
    }

    @Override
    public void unregisterBusinessLog(BleLogCallback callback) {
        // The argument is not compared with the registered callback, so this clears whatever
        // callback is set.
        BusinessLog.mInstance.setCallback(null);
    }

    @Override
    public void startBleOta(String uuid, int type, String version, String binPackagePath, OnBleUpgradeListener listener) {
        TuyaBleManager.INSTANCE.deviceFirmwareUpgrade(uuid, type, version, binPackagePath, listener);
    }

    @Override
    public void cancelBleOta(String devId) {

    }

    /**
     * Listeners are keyed by tag, and unregisterDevcieConnectStatus removes them by the same tag.
     */
    @Override
    public void registerDeviceConnectStatus(String tag, BleConnectStatusListener statusListener) {
        TuyaBleManager.INSTANCE.addBleConnectStatsListener(tag, statusListener);
    }

    @Override
    public void unregisterDevcieConnectStatus(String tag) {
        TuyaBleManager.INSTANCE.removeBleConnectStatsListener(tag);
    }

    @Override
    public void registerTransferListener(String devId, OnBleDataTransferListener listener) {
        TuyaBleManager.INSTANCE.registerTransferListener(devId, listener);
    }

    @Override
    public void unregisterTransferListener(String devId, OnBleDataTransferListener listener) {
        TuyaBleManager.INSTANCE.unregisterTransferListener(devId, listener);
    }

    @Override
    public void publishTransferData(String devId, byte[] bytes, IResultCallback resultCallback) {
        TuyaBleManager.INSTANCE.publishTransferData(devId, bytes, resultCallback);
    }

}
