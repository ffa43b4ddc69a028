/*
 * Runs a BLE scan for devices to add, and reports each newly seen device once to a caller-supplied
 * TyBleScanResponse as a ScanDeviceBean. The constructor builds one shared ScanRequest.
 * startScanWith sets its duration, callback and scan type, clears the per-scan caches and
 * registers it with TuyaBleScanner; stopScan removes it. In NORMAL mode every advertisement is
 * forwarded raw. Otherwise it is parsed, checked for duplicates by device UUID against mUnbindList
 * or mbindList, and sent through shared or non-shared handling, where bound devices go to
 * ResetDeviceManager.
 */
package com.tuya.sdk.ble.core.manager;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.utils.ByteUtil;
import com.tuya.sdk.ble.core.utils.TuyaBeaconParser;
import com.tuya.sdk.blescan.FilterTypeEnum;
import com.tuya.sdk.blescan.LeScanResponse;
import com.tuya.sdk.blescan.ScanLeBean;
import com.tuya.sdk.blescan.ScanRequest;
import com.tuya.sdk.blescan.TuyaBleScanner;
import com.tuya.smart.android.ble.api.BleConfigType;
import com.tuya.smart.android.ble.api.ScanDeviceBean;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TyBleScanResponse;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BLEConfigScanner {

    private static final String TAG = "tyble_Scanner";

    /**
     * Created lazily by getInstance; its request and caches are shared by every caller.
     */
    private static BLEConfigScanner sBLEScanner;

    /**
     * Built once and reused; startScanWith changes its duration in place, so a later scan keeps
     * the previous caller's timer unless it sets its own.
     */
    private ScanRequest request;

    /**
     * Default scan length in milliseconds: 30 * 1000 = 30000, used until startScanWith overrides
     * it.
     */
    private final static int TIME_OUT_SCAN = 30 * 1000;

    /**
     * Unbound devices already reported in the current scan. It is a synchronized list, so
     * iterating it must hold its lock, as isAlreadyCached does.
     */
    private List<BLEScanDevBean> mUnbindList;

    /**
     * Bound devices seen in the current scan; they are handed to ResetDeviceManager and never
     * reported.
     */
    private List<BLEScanDevBean> mbindList;

    /**
     * Null when no scan is active; onScanDeviceFound and onNormalDeviceFound report nothing while
     * it is null.
     */
    private TyBleScanResponse bleScanResponse;

    /**
     * Set per scan by startScanWith; only NORMAL changes the path taken in onDeviceFounded.
     */
    private ScanType scanType = ScanType.SINGLE;

    /*****************************************Constructor***********************************************/
    private BLEConfigScanner() {
        mUnbindList = Collections.synchronizedList(new ArrayList<BLEScanDevBean>());
        mbindList = Collections.synchronizedList(new ArrayList<BLEScanDevBean>());
        request = new ScanRequest.Builder()
                .setType(FilterTypeEnum.ADD)
                .setDuration(TIME_OUT_SCAN)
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
                        // NORMAL skips beacon parsing and the duplicate check, so repeated
                        // advertisements of one device are each reported.
                        if (scanType == ScanType.NORMAL) {
                            // 扫描普通蓝牙设备
                            onNormalDeviceFound(bean);
                            return;
                        }

                        // A null result means the advertisement did not parse as a beacon, and it
                        // is dropped.
                        BLEScanDevBean curBean = TuyaBeaconParser.parserBLEBean(bean.name, bean.address, bean.rssi, bean.scanRecord);
                        if (curBean == null) {
                            return;
                        }

                        // The class lock serialises the duplicate checks and the direct adds made
                        // in nonShareLogic and shareLogic, so concurrent callbacks for one UUID
                        // cannot both pass the check.
                        synchronized (BLEConfigScanner.class) {
                            if (curBean.isShare == false) {
                                // 不是分享的设备
                                nonShareLogic(curBean);
                            } else {
                                shareLogic(curBean);
                            }
                        }
                    }
                })
                .build();
    }

    private void nonShareLogic(BLEScanDevBean curBean) {
        // A device is looked up only in the list that matches its bind flag.
        if (curBean.isBind && isAlreadyCached(curBean, mbindList)) {
            return;
        }

        if (curBean.isBind == false && isAlreadyCached(curBean, mUnbindList)) {
            return;
        }

        // 未配网添加
        if (curBean.isBind == false) {
            mUnbindList.add(curBean);

            DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);

            onScanDeviceFound(curBean);
        } else {

            // 无需判断 本地数据
            mbindList.add(curBean);

            // Bound non-shared devices are only checked for reset and are never reported to the
            // scan response.
            ResetDeviceManager.INSTANCE.checkDeviceForReset(curBean);
        }

    }

    private void shareLogic(final BLEScanDevBean curBean) {
        L.d(TAG, "shareLogic called.");
        // A shared bound device already in the account's device list is ignored.
        if (curBean.isBind && isExist(curBean, ModuleBusiness.INSTANCE.getDeviceRespBeanList())) {
            return;
        }

        if (isAlreadyCached(curBean, mUnbindList)) {
            return;
        }

        if (curBean.isBind) {
            // The device is cached and reported only if the callback answers true. On false
            // nothing is recorded, so a later advertisement triggers another check.
            ResetDeviceManager.INSTANCE.checkDeviceForReset(curBean, new ResetDeviceManager.BindStatusCallback() {
                @Override
                public void onResult(boolean isBind) {
                    if (isBind) {
                        mUnbindList.add(curBean);

                        DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);

                        onScanDeviceFound(curBean);
                    }
                }
            });
        } else {
            // Shared unbound devices are cached and reported the same way as non-shared unbound
            // ones.
            mUnbindList.add(curBean);

            DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);

            onScanDeviceFound(curBean);
        }
    }

    public static synchronized BLEConfigScanner getInstance() {
        if (sBLEScanner == null) {
            sBLEScanner = new BLEConfigScanner();
        }
        return sBLEScanner;
    }

    /**
     * Returns true for the first cached bean with the same device UUID, and calls copyObj on that
     * bean with the new one when their addresses differ.
     */
    private boolean isAlreadyCached(BLEScanDevBean curBean, List<BLEScanDevBean> cacheList) {
        boolean isExist = false;
        // The scan runs under the list's lock.
        synchronized (cacheList) {
        for (BLEScanDevBean bleScanDevBean : cacheList) {
            if (!(bleScanDevBean.isDevUUIDEquals(curBean))) {
                continue;
            } else {
                isExist = true;
            }

            if (!bleScanDevBean.isAddressEquals(curBean)) {
                // 如果地址不相等，更新缓存中的设备信息
                bleScanDevBean.copyObj(curBean);
            }
            break;
        }
        }

        return isExist;
    }

    /**
     * Matches by UUID against the account device list; a null or empty list counts as not found.
     */
    private boolean isExist(BLEScanDevBean curBean, List<DeviceRespBean> deviceRespBeanList) {
        if (deviceRespBeanList == null || deviceRespBeanList.size() == 0) {
            return false;
        }
        for (DeviceRespBean item : deviceRespBeanList) {
            if (TextUtils.equals(item.getUuid(), curBean.devUuId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * timer goes straight to the shared request as the scan duration. Clearing both local lists
     * and DeviceScanCache first means every device is reported afresh in the new scan.
     */
    public void startScanWith(int timer, ScanType type, TyBleScanResponse leScanResponse) {
        this.bleScanResponse = leScanResponse;
        scanType = type;

        request.setDuration(timer);
        mUnbindList.clear();
        mbindList.clear();

        DeviceScanCache.INSTANCE.clearCache();

        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).addScanRequest(request);
    }

    public void stopScan() {
        // Cleared before the request is removed, so any callback that still arrives finds no
        // listener and reports nothing.
        this.bleScanResponse = null;
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).removeScanRequest(request);
    }

    /**
     * Locks the instance, which is a separate lock from the class lock taken in onDeviceFounded.
     */
    private synchronized void onScanDeviceFound(BLEScanDevBean curBean) {
        if (bleScanResponse != null) {
            L.d(TAG, "onScanDeviceFound isShare = " + curBean.isShare + ", isBind = " + curBean.isBind);
            ScanDeviceBean scanDeviceBean = new ScanDeviceBean();
            scanDeviceBean.setId(curBean.devUuId);
            scanDeviceBean.setName("");
            scanDeviceBean.setProviderName(BleConfigType.PROVIDER_SINGLE_BLE.getType());

            // Categories other than SINGLE_BLE_P1 and SINGLE_BLE_P2 leave the config type unset.
            if (curBean.category == DeviceType.SINGLE_BLE_P1) {
                scanDeviceBean.setConfigType(BleConfigType.CONFIG_TYPE_SINGLE.getType());
            } else if (curBean.category == DeviceType.SINGLE_BLE_P2) {
                scanDeviceBean.setConfigType(BleConfigType.CONFIG_TYPE_WIFI.getType());
            }

            scanDeviceBean.setUuid(curBean.devUuId);
            scanDeviceBean.setMac(curBean.mac);

            // 单向分享的bind状态
            if (curBean.isShare == false || curBean.isBind == false) {
                // Reached unless the device is both shared and bound; that case reports no product
                // id.
                scanDeviceBean.setProductId(curBean.productId);
            }

            // 是否支持5G
            String flag = curBean.support5G ? "1" : "0";
            // 是否有productKey
            flag = curBean.isProductKey ? "1" + flag : "0" + flag;
            // 是否共享
            flag = curBean.isShare ? "1" + flag : "0" + flag;

            // The flags form a binary string read from high bit to low as share, productKey, 5G.
            // For example, shared with no productKey and 5G gives "101", which is 5.
            scanDeviceBean.setFlag(Integer.parseInt(flag, 2));

            scanDeviceBean.setIsbind(curBean.isBind);

            bleScanResponse.onResult(scanDeviceBean);
        }
    }

    private synchronized void onNormalDeviceFound(ScanLeBean leBean) {
        if (bleScanResponse != null) {
            ScanDeviceBean scanDeviceBean = new ScanDeviceBean();
            scanDeviceBean.setMac(leBean.address);
            scanDeviceBean.setIsbind(false);
            scanDeviceBean.setName(leBean.name);
            // The raw scan record is passed as a string in data; name and mac come from the
            // advertisement, and no UUID or product fields are set.
            scanDeviceBean.setData(ByteUtil.ascBytesToString(leBean.scanRecord));

            bleScanResponse.onResult(scanDeviceBean);
        }
    }

    /**
     * Only the unbound list is cleared, so unbound devices already seen are reported again;
     * mbindList and DeviceScanCache are left as they are.
     */
    public void clearCache() {
        mUnbindList.clear();
    }
}
