/*
 * Runs a configurable BLE scan and reports each hit to a single TyBleScanResponse. startScan
 * stores the setting and the response, clears the local lists, the seen-record set and the shared
 * DeviceScanCache, then registers the one reused scanRequest with TuyaBleScanner; stopScan
 * unregisters it and drops the response. Each advertisement arrives in the request's
 * onDeviceFounded, which picks a path from the setting's scan types: raw pass-through, the mesh
 * and SIG mesh filters, or parsing into a BLEScanDevBean tracked by UUID in the bind and unbind
 * lists. Results reach the caller through notifyDeviceFound, notifyRawDeviceFound or the mesh
 * branches, and each of these does nothing once response is null.
 */
package com.tuya.sdk.bluetooth;

import android.annotation.TargetApi;
import android.os.Build;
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
import java.util.concurrent.CopyOnWriteArrayList;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BleConfigScanner {

    /**
     * Lazily set by getInstance; the constructor is public, so other instances can exist alongside
     * this one.
     */
    public static BleConfigScanner instance;
    public static final String TAG = "tyble_Scanner";
    /**
     * 30 * 1000 = 30000, the request's initial duration; startScan(LeScanSetting) overwrites it
     * with the setting's timeout.
     */
    public static final int SCAN_DURATION = 30 * 1000;

    /**
     * Devices found in the current scan, split by their isBind flag and looked up by UUID in
     * updateExisting; both lists are emptied at every startScan.
     */
    public List<BLEScanDevBean> unbindDevices = Collections.synchronizedList(new ArrayList<BLEScanDevBean>());
    public List<BLEScanDevBean> bindDevices = Collections.synchronizedList(new ArrayList<BLEScanDevBean>());


    public LeScanSetting scanSetting;
    public TyBleScanResponse response;

    public static synchronized BleConfigScanner getInstance() {
        if (instance == null) {
            instance = new BleConfigScanner();
        }
        return instance;
    }

    public BleConfigScanner() {
    }

    /**
     * Prefers the AD structures of type 0xff (manufacturer-specific data) and falls back to the
     * whole record when none are collected; returns null when neither is available.
     */
    public static String getScanRecordString(byte[] scanRecord) {
        byte[] btManufacturerData = BleAdvertisementParser.collectAdvDataByType(0xff, scanRecord);

        if (btManufacturerData == null) {
            btManufacturerData = scanRecord;
        }

        if (btManufacturerData != null) {
            String str = HexFormatter.toHexString(btManufacturerData);
            return str;
        }
        return null;
    }

    /**
     * Hex strings of records already accepted, used by isNewScanRecord when the setting asks for
     * repeat filtering; cleared at every startScan.
     */
    public CopyOnWriteArrayList<String> seenScanRecords = new CopyOnWriteArrayList();

    /**
     * Setting and response are stored and all state is reset before addScanRequest, so the first
     * callbacks of the new scan read the new scan types and compare against empty lists rather
     * than those of the previous scan.
     */
    public void startScan(LeScanSetting scanSetting, TyBleScanResponse response) {
        this.scanSetting = scanSetting;
        this.response = response;
        scanRequest.setDuration(scanSetting.getTimeout());
        unbindDevices.clear();
        bindDevices.clear();
        seenScanRecords.clear();
        DeviceScanCache.INSTANCE.clearCache();
        L.d(TAG, "startScanWith startScanWith: request = " + scanRequest);
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).addScanRequest(scanRequest);
    }

    /**
     * Builds a setting with the given timeout and one scan type, then takes the same path as the
     * other overload.
     */
    public void startScan(int duration, ScanType scanType, TyBleScanResponse response) {
        LeScanSetting.Builder builder = new LeScanSetting.Builder();
        LeScanSetting setting = builder.setTimeout(duration).addScanType(scanType).build();
        startScan(setting, response);
    }

    /**
     * Clearing response first turns any callback still delivered after removal into a no-op in the
     * notify methods; the lists and cache stay as they are until the next startScan.
     */
    public void stopScan() {
        response = null;
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).removeScanRequest(scanRequest);
    }

    public void clearUnbindDevices() {
        unbindDevices.clear();
    }

    /**
     * One request object serves every scan; startScan rewrites its duration, while its ADD type,
     * tag and response handler are fixed here.
     */
    public ScanRequest scanRequest = new ScanRequest.Builder()
            .setType(FilterTypeEnum.ADD)
            .setDuration(SCAN_DURATION)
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
                public void onDeviceFounded(ScanLeBean leBeanScan) {

                    // NORMAL takes priority over every other type: each advertisement is forwarded
                    // raw, outside the lock and without the repeat filter, so a setting with
                    // NORMAL plus MESH never reaches the mesh filter.
                    if (hasNormalScan()) {
                        notifyRawDeviceFound(leBeanScan);
                        return;
                    }

                    // The class lock serialises the repeat check and the list updates across
                    // concurrent callbacks; it is a different lock from the instance lock taken by
                    // the notify methods.
                    synchronized (BleConfigScanner.class) {
                        if (!isNewScanRecord(leBeanScan)) {
                            return;
                        }

                        // A mesh match ends processing only when a response is set; otherwise, or
                        // when the filter returns null, the same advertisement goes on to the SIG
                        // mesh and single checks.
                        if (hasMeshScan()) {
                            ScanDeviceBean scanDeviceBean = MeshScanFilter.filterDevice(
                                    leBeanScan.name,
                                    leBeanScan.address,
                                    leBeanScan.rssi,
                                    leBeanScan.scanRecord);
                            if (scanDeviceBean != null && response != null) {
                                L.d(TAG, "tuyaMesh " + " , getMac = " + scanDeviceBean.getMac() + ",isBind = " + scanDeviceBean.getIsbind());
                                response.onResult(scanDeviceBean);
                                return;
                            }
                        }
                        if (hasSigMeshScan()) {
                            ScanDeviceBean sigMeshDeviceBean = MeshScanFilter.filterSigMeshDevice(leBeanScan.name,
                                    leBeanScan.address,
                                    leBeanScan.rssi,
                                    leBeanScan.scanRecord);
                            if (sigMeshDeviceBean != null && response != null) {
                                L.d(TAG, "SigMesh " + " , getMac = " + sigMeshDeviceBean.getMac() + ",isBind = " + sigMeshDeviceBean.getIsbind());
                                response.onResult(sigMeshDeviceBean);
                                return;
                            }
                        }

                        // Records that cannot be parsed are dropped; non-shared beans go through
                        // the bind and unbind bookkeeping, and shared ones through the
                        // account-list and reset checks.
                        if (hasSingleScan()) {
                            BLEScanDevBean curBean = BleAdvertisementParser.parseScanBean(
                                    leBeanScan.name,
                                    leBeanScan.address,
                                    leBeanScan.rssi,
                                    leBeanScan.scanRecord);

                            if (curBean == null) return;

                            if (!curBean.isShare) {
                                addScannedDevice(curBean);
                            } else {
                                handleShareDevice(curBean);
                            }
                        }
                    }
                }
            }).build();

    /**
     * Each has* helper scans the setting's type list for one ScanType; scanSetting is read without
     * a null check, so startScan must have run before any callback.
     */
    private boolean  hasNormalScan() {
        List<ScanType> scanTypeList = scanSetting.getScanTypeList();
        for (ScanType scanType : scanTypeList) {
            if (scanType == ScanType.NORMAL) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSigMeshScan() {
        List<ScanType> scanTypeList = scanSetting.getScanTypeList();
        for (ScanType scanType : scanTypeList) {
            if (scanType == ScanType.SIG_MESH) {
                return true;
            }
        }
        return false;
    }

    private boolean hasMeshScan() {
        List<ScanType> scanTypeList = scanSetting.getScanTypeList();
        for (ScanType scanType : scanTypeList) {
            if (scanType == ScanType.MESH) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSingleScan() {
        List<ScanType> scanTypeList = scanSetting.getScanTypeList();
        for (ScanType scanType : scanTypeList) {
            if (scanType == ScanType.SINGLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * A bean whose UUID is already in the list for its isBind flag is only updated. A new unbound
     * bean is stored locally and in the shared cache and reported; a new bound bean is stored and
     * passed to the reset check, but never reported.
     */
    private void addScannedDevice(BLEScanDevBean curBean) {
        if (curBean.isBind && updateExisting(curBean, bindDevices)) {
            return;
        }
        if (!curBean.isBind && updateExisting(curBean, unbindDevices)) {
            return;
        }
        if (!curBean.isBind) {
            unbindDevices.add(curBean);
            DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
            notifyDeviceFound(curBean);
        } else {
            bindDevices.add(curBean);
            ResetDeviceManager.INSTANCE.checkDeviceForReset(curBean);
        }
    }

    /**
     * Bound shared devices whose UUID is already in the account's device list are ignored, and
     * existing entries in unbindDevices are updated in place. A new unbound shared device is added
     * and reported at once.
     */
    private void handleShareDevice(final BLEScanDevBean bean) {
        L.d(TAG, "shareLogic called.");
        if (bean.isBind && isInDeviceList(bean, ModuleBusiness.INSTANCE.getDeviceRespBeanList())) {
            return;
        }
        if (updateExisting(bean, unbindDevices)) {
            return;
        }
        if (bean.isBind) {
            // Storing and reporting wait for this callback; on false the device is neither stored
            // nor reported, so a later advertisement of it runs the check again.
            ResetDeviceManager.INSTANCE.checkDeviceForReset(bean, new ResetDeviceManager.BindStatusCallback() {
                @Override
                public void onResult(boolean bResult) {
                    if (bResult) {
                        unbindDevices.add(bean);
                        DeviceScanCache.INSTANCE.addNewScanDevBean(bean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                        notifyDeviceFound(bean);
                    }
                }
            });
        } else {
            unbindDevices.add(bean);
            DeviceScanCache.INSTANCE.addNewScanDevBean(bean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
            notifyDeviceFound(bean);
        }
    }


    /**
     * Matches by UUID and stops at the first hit; when the stored entry's address differs, its
     * copyObj is called with the new bean. Returns whether any entry matched, so an empty list
     * gives false.
     */
    private boolean updateExisting(BLEScanDevBean curBean, List<BLEScanDevBean> devices) {
        boolean exist = false;

        for (BLEScanDevBean bean : devices) {
            if (bean.isDevUUIDEquals(curBean)) {
                exist = true;
                if (!bean.isAddressEquals(curBean)) {
                    bean.copyObj(curBean);
                }
                break;
            }
        }

        return exist;
    }


    /**
     * 判断设备是否在给定的设备列表中
     */
    private boolean isInDeviceList(BLEScanDevBean bean, List<DeviceRespBean> deviceRespBeanList) {
        // A null or empty list means not contained; TextUtils.equals treats two nulls as equal, so
        // a bean without a UUID matches an entry without one.
        if (deviceRespBeanList == null || deviceRespBeanList.size() == 0) {
            return false;
        }
        boolean isContains = false;

        for (DeviceRespBean info : deviceRespBeanList) {
            if (TextUtils.equals(info.getUuid(), bean.devUuId)) {
                isContains = true;
                break;
            }
        }
        return isContains;
    }

    /**
     * Category 100 gives the single config type and 200 the Wi-Fi type; any other leaves the
     * config type unset. The product ID is left out only when the device is both shared and bound.
     */
    private synchronized void notifyDeviceFound(BLEScanDevBean deviceBean) {
        if (response != null) {
            L.d(TAG, "onScanDeviceFound isShare = " + deviceBean.isShare + ", isBind = " + deviceBean.isBind);
            ScanDeviceBean scanDeviceBean = new ScanDeviceBean();
            scanDeviceBean.setId(deviceBean.devUuId);
            scanDeviceBean.setName("");
            scanDeviceBean.setProviderName(BleConfigType.PROVIDER_SINGLE_BLE.getType());

            if (deviceBean.category == 100) {
                scanDeviceBean.setConfigType(BleConfigType.CONFIG_TYPE_SINGLE.getType());
            } else if (deviceBean.category == 200) {
                scanDeviceBean.setConfigType(BleConfigType.CONFIG_TYPE_WIFI.getType());
            }

            scanDeviceBean.setUuid(deviceBean.devUuId);
            scanDeviceBean.setMac(deviceBean.mac);
            if (!deviceBean.isShare || !deviceBean.isBind) {
                scanDeviceBean.setProductId(deviceBean.productId);
            }
            // flag bits from high to low: share, product key, 5G support
            String flag2 = deviceBean.support5G ? "1" : "0";
            String flag1 = deviceBean.isProductKey ? "1" + flag2 : "0" + flag2;
            String flag = deviceBean.isShare ? "1" + flag1 : "0" + flag1;
            // For example isShare true, isProductKey false and support5G true build "101", which
            // parses in base 2 to flag 5; all three false give "000" and flag 0.
            scanDeviceBean.setFlag(Integer.parseInt(flag, 2));
            scanDeviceBean.setIsbind(deviceBean.isBind);
            response.onResult(scanDeviceBean);
        }
    }

    /**
     * Carries the MAC, the name and the record converted by ByteUtils2.bytesToChars, and is always
     * marked unbound; no UUID or product ID is set.
     */
    private synchronized void notifyRawDeviceFound(ScanLeBean scanLeBean) {
        if (response != null) {
            ScanDeviceBean deviceBean = new ScanDeviceBean();
            deviceBean.setMac(scanLeBean.address);
            deviceBean.setIsbind(false);
            deviceBean.setName(scanLeBean.name);
            deviceBean.setData(ByteUtils2.bytesToChars(scanLeBean.scanRecord));
            response.onResult(deviceBean);
        }
    }

    /**
     * Without repeat filtering every record counts as new. With it, a record is new only if its
     * hex string is non-null and unseen, and it is then remembered; the key is the payload alone,
     * so the same payload from a second address counts as seen.
     */
    private boolean isNewScanRecord(ScanLeBean scanLeBean) {
        if (!scanSetting.isRepeatFilter()) {
            return true;
        }
        String scanRecord = getScanRecordString(scanLeBean.scanRecord);
        if (scanRecord != null && !seenScanRecords.contains(scanRecord)) {
            seenScanRecords.add(scanRecord);
            return true;
        }
        return false;
    }

}
