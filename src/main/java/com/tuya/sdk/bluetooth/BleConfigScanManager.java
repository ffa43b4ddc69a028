/*
 * Runs one shared BLE scan request and turns advertisements into ScanDeviceBean results for the
 * caller's callback, according to the scan types in the current LeScanSetting. startScan stores
 * the setting and callback, resets the lists, keys and caches, then registers the request;
 * stopScan clears the callback so later packets are dropped. onDeviceFounded routes each packet:
 * NORMAL forwards raw data at once, otherwise, under the class lock, a repeat filter runs and then
 * the mesh, sig mesh, beacon and single parsers are tried in that order, each returning once it
 * has handled the packet. Single-device results are kept in bound and unbound lists keyed by
 * device UUID, so only the first sighting of an unbound device is reported.
 */
package com.tuya.sdk.bluetooth;

import android.annotation.TargetApi;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.manager.DeviceScanCache;
import com.tuya.sdk.ble.core.manager.ResetDeviceManager;
import com.tuya.sdk.blescan.FilterTypeEnum;
import com.tuya.sdk.blescan.LeScanResponse;
import com.tuya.sdk.blescan.ScanLeBean;
import com.tuya.sdk.blescan.ScanRequest;
import com.tuya.sdk.blescan.TuyaBleScanner;
import com.tuya.smart.android.ble.api.BleConfigType;
import com.tuya.smart.android.ble.api.LeScanSetting;
import com.tuya.smart.android.ble.api.ScanDeviceBean;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TyBleScanResponse;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds all scan state in one shared instance reached through getInstance.
 */
@TargetApi(18)
public final class BleConfigScanManager {
    public static final String TAG = "tyble_Scanner";
    /**
     * Thirty seconds in milliseconds, used only as the request's initial duration; each startScan
     * replaces it with the setting's timeout.
     */
    public static final int DEFAULT_TIMEOUT = 30 * 1000;

    /**
     * Built once in the constructor and reused, so the same object is passed to both
     * addScanRequest and removeScanRequest.
     */
    public ScanRequest scanRequest;
    /**
     * Set by startScan and nulled by stopScan; every reporting path checks it for null first.
     */
    public TyBleScanResponse scanResponse;
    /**
     * Must be set by startScan before any packet is handled, because every scan-type check reads
     * its type list.
     */
    public LeScanSetting scanSetting;

    public static BleConfigScanManager instance;

    /**
     * Both lists are matched by device UUID; bound entries are only recorded, while new unbound
     * entries are also cached and reported.
     */
    public List<BLEScanDevBean> unbindDevices = Collections.synchronizedList(new ArrayList<BLEScanDevBean>());
    public List<BLEScanDevBean> bindDevices = Collections.synchronizedList(new ArrayList<BLEScanDevBean>());

    /**
     * Record keys from getRecordKey, filled only while the setting's repeat filter is on.
     */
    public CopyOnWriteArrayList<String> seenRecordKeys = new CopyOnWriteArrayList<>();

    // beacon devices whose advertising data is still being collected, keyed by mac
    public Map<String, BeaconDeviceInfo> beaconDevices = new ConcurrentHashMap<String, BeaconDeviceInfo>();


    /**
     * Being static synchronized, this takes the same class lock that onDeviceFounded holds while
     * parsing.
     */
    public static synchronized BleConfigScanManager getInstance() {
        if (instance == null) {
            instance = new BleConfigScanManager();
        }
        return instance;
    }


    /**
     * State is cleared before the request is registered, so no packet can be matched against lists
     * or keys from a previous scan.
     */
    public void startScan(LeScanSetting leScanSetting, TyBleScanResponse callback) {
        scanSetting = leScanSetting;
        scanResponse = callback;
        // Copies the caller's timeout onto the shared request, replacing DEFAULT_TIMEOUT or the
        // previous scan's value.
        scanRequest.setDuration(leScanSetting.getTimeout());
        unbindDevices.clear();
        bindDevices.clear();

        seenRecordKeys.clear();
        beaconDevices.clear();

        DeviceScanCache.INSTANCE.clearCache();

        L.d(TAG, "startScanWith startScanWith: request = " + scanRequest);
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).addScanRequest(scanRequest);
    }


    /**
     * Wraps a single scan type and timeout in a LeScanSetting and delegates to startScan.
     */
    public void startScanWithType(int timeout, ScanType scanType, TyBleScanResponse callback) {
        startScan(new LeScanSetting.Builder()
                .setTimeout(timeout)
                .addScanType(scanType)
                .build(), callback);
    }


    /**
     * The callback is nulled first, so packets that still arrive are parsed but never reported.
     */
    public void stopScan() {
        scanResponse = null;
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).removeScanRequest(scanRequest);
    }


    /**
     * Only the unbound list is cleared; seenRecordKeys is kept, so with the repeat filter on an
     * identical advertisement is still dropped rather than re-reported.
     */
    public void clearUnbindDevices() {
        unbindDevices.clear();
    }

    /***
     * get repeat key
     */
    public static String getRecordKey(byte[] scanRecord) {
        byte[] manufacturerdata = null;
        // Uses the concatenated fields of type 255 as the key; if none are found the whole scan
        // record is used, and the result is null only when that is null too.
        manufacturerdata = BleAdvParser.collectFieldsByType(255, scanRecord);
        if (manufacturerdata == null) {
            manufacturerdata = scanRecord;
        }
        return manufacturerdata != null ? ByteUtils.bytesToString(manufacturerdata) : null;
    }

    /**
     * The request is built with the ADD filter type, the default duration and a fixed tag, and its
     * response routes every found device.
     */
    public BleConfigScanManager() {
        scanRequest = new ScanRequest.Builder()
                .setType(FilterTypeEnum.ADD)
                .setDuration(DEFAULT_TIMEOUT)
                .setTag("BLEConfigScanner")
                .setResponse(new LeScanResponse() {
                    @Override
                    public void onScanStart() {
                        L.d(TAG, "onScanStart() called");
                    }

                    @Override
                    public void onScanCancel() {
                        L.d(TAG, "onScanCancel() called");
                    }

                    @Override
                    public void onScanStop() {
                        L.d(TAG, "onScanStop() called");
                    }

                    @Override
                    public void onDeviceFounded(ScanLeBean bean) {
                        // NORMAL skips the lock, the repeat filter and all parsers, so every
                        // packet is reported raw even if other types are also set.
                        if (hasNormalScanType()) {
                            reportRawDevice(bean);
                            return;
                        }

                        // Serialises parsing and list updates across scan callbacks.
                        synchronized (BleConfigScanManager.class) {
                            // Runs before every parser, so a packet whose record key was already
                            // seen is dropped for all scan types.
                            if (!passesRepeatFilter(bean)) {
                                return;
                            }

                            // mesh
                            if (hasMeshScanType()) {
                                // A null result, or no callback, falls through to the next scan
                                // type instead of returning.
                                ScanDeviceBean deviceBean = MeshScanFilter.filterDevice(bean.name, bean.address, bean.rssi, bean.scanRecord);
                                if (deviceBean != null && scanResponse != null) {
                                    L.d(TAG, "tuyaMesh  , getMac = " + deviceBean.getMac() + ",isBind = " + deviceBean.getIsbind());
                                    scanResponse.onResult(deviceBean);
                                    return;
                                }
                            }

                            // common sig mesh
                            if (hasSigMeshScanType()) {
                                ScanDeviceBean deviceBean = MeshScanFilter.filterSigMeshDevice(bean.name, bean.address, bean.rssi, bean.scanRecord);
                                if (deviceBean != null && scanResponse != null) {
                                    L.d(TAG, "SigMesh  , getMac = " + deviceBean.getMac() + ",isBind = " + deviceBean.getIsbind());
                                    scanResponse.onResult(deviceBean);
                                    return;
                                }
                            }

                            // beacon
                            if (hasBeaconScanType()) {
                                // Beacon data may arrive over several packets, which are merged
                                // per MAC until complete.
                                BeaconRecvMessage beaconRecvMessage = BleAdvCodec.parseAdv(bean.scanRecord);
                                // Only cmd 1 messages are collected; a null parse or any other cmd
                                // falls through to the single parser.
                                if (beaconRecvMessage != null && beaconRecvMessage.getCmd() == 1) {
                                    // Keyed by the MAC carried inside the message, not by the
                                    // packet's address.
                                    BeaconDeviceInfo beaconDevice = beaconDevices.get(beaconRecvMessage.getMac());
                                    if (beaconDevice == null) {
                                        beaconDevice = new BeaconDeviceInfo();
                                        beaconDevices.put(beaconRecvMessage.getMac(), beaconDevice);
                                    }
                                    beaconDevice.updateFromPacket(beaconRecvMessage);

                                    // Once complete, the entry is removed so a later packet starts
                                    // a fresh collection, and the device is cached as unbound and
                                    // reported.
                                    if (beaconDevice.isDataComplete()) {
                                        beaconDevices.remove(beaconRecvMessage.getMac());
                                        L.i(TAG, "onBeaconDeviceFound: bean = " + beaconDevice);
                                        BLEScanDevBean bleScanDevBean = BleAdvCodec.createScanDevice(bean.name, bean.address, bean.rssi, beaconDevice);
                                        DeviceScanCache.INSTANCE.addNewScanDevBean(bleScanDevBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                                        reportScanDevice(bleScanDevBean);
                                    }
                                    // Returns even while data is incomplete, so cmd 1 packets
                                    // never reach the single parser.
                                    return;
                                }
                            }

                            if (hasSingleScanType()) {
                                // An unparseable packet is dropped.
                                BLEScanDevBean result = BleAdvParser.parseScanResult(bean.name, bean.address, bean.rssi, bean.scanRecord);
                                if (result == null) {
                                    return;
                                }

                                // Shared devices take a separate path that checks account and
                                // reset status before reporting.
                                if (!result.isShare) {
                                    addDevice(result);
                                } else {
                                    handleShareDevice(result);
                                }
                            }
                        }
                    }
                })
                .build();
    }

    /**
     * Each scan-type check walks the whole type list and runs on every packet.
     */
    private boolean hasBeaconScanType() {
        for (ScanType type : scanSetting.getScanTypeList()) {
            if (type == ScanType.TY_BEACON) {
                return true;
            }
        }

        return false;
    }

    private boolean hasNormalScanType() {
        for (ScanType type : scanSetting.getScanTypeList()) {
            if (type == ScanType.NORMAL) {
                return true;
            }
        }

        return false;
    }

    private boolean hasSigMeshScanType() {
        for (ScanType type : scanSetting.getScanTypeList()) {
            if (type == ScanType.SIG_MESH) {
                return true;
            }
        }

        return false;
    }

    private boolean hasMeshScanType() {
        for (ScanType type : scanSetting.getScanTypeList()) {
            if (type == ScanType.MESH) {
                return true;
            }
        }

        return false;
    }

    private boolean hasSingleScanType() {
        for (ScanType type : scanSetting.getScanTypeList()) {
            if (type == ScanType.SINGLE) {
                return true;
            }
        }

        return false;
    }


    /**
     * A UUID already present in the matching list only refreshes that entry; a new unbound device
     * is listed, cached and reported, while a new bound device is listed and passed to the reset
     * check without being reported.
     */
    private void addDevice(BLEScanDevBean bean) {
        if (bean.isBind) {
            // True means the UUID is already in bindDevices.
            boolean newDev = updateExistingDevice(bean, bindDevices);
            if (newDev) {
                return;
            }
        }

        if (!bean.isBind) {
            boolean newDev = updateExistingDevice(bean, unbindDevices);
            if (newDev) {
                return;
            }
        }

        if (!bean.isBind) {
            unbindDevices.add(bean);
            DeviceScanCache.INSTANCE.addNewScanDevBean(bean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
            reportScanDevice(bean);
        } else {
            bindDevices.add(bean);
            ResetDeviceManager.INSTANCE.checkDeviceForReset(bean);
        }
    }


    /**
     * A bound device whose UUID is in the account list is ignored; a UUID already in unbindDevices
     * is only refreshed; a bound device outside the account is reported only if the reset check
     * answers true; an unbound one is reported at once.
     */
    private void handleShareDevice(BLEScanDevBean bean) {
        L.d(TAG, "shareLogic called.");
        if (bean.isBind && isInAccountList(bean, ModuleBusiness.INSTANCE.getDeviceRespBeanList())) {
            return;
        }

        // Checks unbindDevices even for bound devices, because shared devices are only ever added
        // there.
        boolean uuidNoIncludeList = updateExistingDevice(bean, unbindDevices);
        if (uuidNoIncludeList) {
            return;
        }

        if (bean.isBind) {
            // The device is added only inside the callback, so until it answers true repeated
            // packets from the same UUID trigger further reset checks.
            ResetDeviceManager.INSTANCE.checkDeviceForReset(bean, new ResetDeviceManager.BindStatusCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        unbindDevices.add(bean);
                        DeviceScanCache.INSTANCE.addNewScanDevBean(bean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                        reportScanDevice(bean);
                    }
                }
            });
        } else {
            unbindDevices.add(bean);
            DeviceScanCache.INSTANCE.addNewScanDevBean(bean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
            reportScanDevice(bean);
        }
    }


    /**
     * Stops at the first UUID match; the stored entry takes the new data only when the address
     * differs, and a match returns true even without copying.
     */
    private boolean updateExistingDevice(BLEScanDevBean bean, List<BLEScanDevBean> list) {
        boolean uuidNoIncludeList = false;
        for (BLEScanDevBean oldBean : list) {
            if (oldBean.isDevUUIDEquals(bean)) {
                uuidNoIncludeList = true;
                if (!oldBean.isAddressEquals(bean)) {
                    oldBean.copyObj(bean);
                }
                break;
            }
        }
        return uuidNoIncludeList;
    }


    /**
     * Matches account devices by UUID; a null or empty list means no match.
     */
    private boolean isInAccountList(BLEScanDevBean bean, List<DeviceRespBean> accountDeviceBeans) {
        if (accountDeviceBeans == null || accountDeviceBeans.size() == 0) {
            return false;
        }

        for (DeviceRespBean accountBean : accountDeviceBeans) {
            // TextUtils.equals treats two null UUIDs as equal.
            if (!TextUtils.equals(accountBean.getUuid(), bean.devUuId)) {
                continue;
            } else {
                return true;
            }
        }
        return false;
    }


    /**
     * Synchronises on the instance, a different lock from the class lock held by onDeviceFounded.
     */
    private synchronized void reportScanDevice(BLEScanDevBean bean) {
        if (scanResponse != null) {
            L.d(TAG, "onScanDeviceFound isShare = " + bean.isShare + ", isBind = " + bean.isBind);
            ScanDeviceBean scanDeviceBean = new ScanDeviceBean();
            scanDeviceBean.setId(bean.devUuId);
            scanDeviceBean.setName("");
            scanDeviceBean.setProviderName(BleConfigType.PROVIDER_SINGLE_BLE.getType());

            // Category selects the config type; a category other than these four leaves it unset.
            if (bean.category == 100) {
                scanDeviceBean.setConfigType(BleConfigType.CONFIG_TYPE_SINGLE.getType());
            } else if (bean.category == 200) {
                if (bean.deviceType == 303) {
                    scanDeviceBean.setConfigType(BleConfigType.CONFIG_TYPE_CAT1.getType());
                } else {
                    //wifi
                    scanDeviceBean.setConfigType(BleConfigType.CONFIG_TYPE_WIFI.getType());
                }
            } else if (bean.category == 300) {
                // zigbee
                scanDeviceBean.setConfigType(BleConfigType.CONFIG_TYPE_ZIG_BEE.getType());
            } else if (bean.category == 400) {
                scanDeviceBean.setConfigType(BleConfigType.CONFIG_TYPE_BEACON.getType());
            }

            scanDeviceBean.setDeviceType(bean.deviceType);

            scanDeviceBean.setAddress(bean.address);
            scanDeviceBean.setUuid(bean.devUuId);
            scanDeviceBean.setMac(bean.mac);
            // The product id is omitted only when the device is both shared and bound.
            if (!bean.isShare || !bean.isBind) {
                scanDeviceBean.setProductId(bean.productId);
            }
            // Bits are built as a binary string, lowest first: support5G true, isProductKey false,
            // isShare true, plugPlayFlag false gives "0101", so the flag is 5.
            String flagInfo = "";

            if (bean.support5G) { // bit0
                flagInfo = "1";
            } else {
                flagInfo = "0";
            }
            if (bean.isProductKey) {// bit1
                flagInfo = "1" + flagInfo;
            } else {
                flagInfo = "0" + flagInfo;
            }

            if (bean.isShare) {// bit2
                flagInfo = "1" + flagInfo;
            } else {
                flagInfo = "0" + flagInfo;
            }

            if (bean.plugPlayFlag) {// bit3
                flagInfo = "1" + flagInfo;
            } else {
                flagInfo = "0" + flagInfo;
            }
            scanDeviceBean.setFlag(Integer.parseInt(flagInfo, 2));

            scanDeviceBean.setIsbind(bean.isBind);
            scanResponse.onResult(scanDeviceBean);
        }
    }

    /**
     * Reports the packet unparsed: address as MAC, always unbound, with the converted scan record
     * as data.
     */
    private synchronized void reportRawDevice(ScanLeBean scanLeBean) {
        if (scanResponse != null) {
            ScanDeviceBean scanDeviceBean = new ScanDeviceBean();
            scanDeviceBean.setMac(scanLeBean.address);
            scanDeviceBean.setIsbind(false);
            scanDeviceBean.setName(scanLeBean.name);
            scanDeviceBean.setData(ByteUtil.convertScanRecord(scanLeBean.scanRecord));
            scanResponse.onResult(scanDeviceBean);
        }
    }

    /**
     * With the filter off every packet passes; with it on, a null key is rejected and any other
     * key passes only the first time, so the same manufacturer data from two addresses counts as
     * one.
     */
    private boolean passesRepeatFilter(ScanLeBean bean) {
        if (!scanSetting.isRepeatFilter()) {
            return true;
        }

        String key = getRecordKey(bean.scanRecord);
        if (key == null || seenRecordKeys.contains(key)) {
            return false;
        }

        seenRecordKeys.add(key);
        return true;
    }

}
