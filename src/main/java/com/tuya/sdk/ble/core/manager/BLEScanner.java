/*
 * Scans for BLE beacons to keep DeviceScanCache's bound-device list current, and also sorts
 * devices passed in from outside. The scan callback parses each advertisement. Non-shared bound
 * devices, and shared devices in the account's device list, are added to mBindDeviceList if their
 * UUID is new, and OnScanListener is notified. onDeviceFounded(String, ...) instead runs
 * dealWithDevice, which replaces cache entries by UUID and returns the bean only for devices a
 * caller may add. start and stop register and remove one shared ScanRequest with TuyaBleScanner.
 */
package com.tuya.sdk.ble.core.manager;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.utils.TuyaBeaconParser;
import com.tuya.sdk.blescan.FilterTypeEnum;
import com.tuya.sdk.blescan.LeScanResponse;
import com.tuya.sdk.blescan.ScanLeBean;
import com.tuya.sdk.blescan.ScanRequest;
import com.tuya.sdk.blescan.TuyaBleScanner;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.Iterator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BLEScanner {

    private static final String TAG = "tyble_Scanner";

    private static BLEScanner sBLEScanner;

    /**
     * One request reused by every start call; both start overloads overwrite its duration.
     */
    private ScanRequest request;

    private final static int TIME_OUT_SCAN = 30 * 1000;

    /**
     * Optional; when it is null, additions to the bind list happen without any notification.
     */
    private OnScanListener mOnScanListener;

    /*****************************************Constructor***********************************************/
    private BLEScanner() {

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
                        // An advertisement that does not parse gives null and is skipped.
                        BLEScanDevBean curBean = TuyaBeaconParser.parserBLEBean(bean.name, bean.address, bean.rssi, bean.scanRecord);
                        if (curBean == null) {
                            return;
                        }
                        L.i(TAG, "address = " + bean.address + ", isBind = " + curBean.isBind + ", name = " + bean.name + "，category = " + curBean.category + ",deviceType = " + curBean.deviceType);
                        if (curBean.isShare == false) {
                            // 不是分享的设备
                            nonShareLogic(curBean);
                        } else {
                            shareLogic(curBean);
                        }
                    }
                })
                .build();
    }

    private void nonShareLogic(BLEScanDevBean curBean) {
        // Each device is checked only against the list that matches its own bind flag.
        if (curBean.isBind && isAlreadyCached(curBean, DeviceScanCache.INSTANCE.mBindDeviceList)) {
            return;
        }

        // A cached unbound non-shared device is refreshed here, but a new one is not added
        // anywhere by the scan callback.
        if (curBean.isBind == false && isAlreadyCached(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList)) {
            return;
        }

        // 配网添加
        if (curBean.isBind) {
            // Only bound devices not already cached reach this point, so the listener fires once
            // per UUID while that UUID stays in mBindDeviceList.
            DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mBindDeviceList);

            L.d(TAG, "foundDevice to bind list." + curBean.toString());

            if (mOnScanListener != null) {
                mOnScanListener.onBindDeviceListUpdate();
            }
        }

    }

    /**
     * Shared devices are recorded in the bind cache only when their uuid is in the account's
     * device list; ones already in either cache are only refreshed.
     */
    private void shareLogic(BLEScanDevBean curBean) {
        if (isAlreadyCached(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList)
                || isAlreadyCached(curBean, DeviceScanCache.INSTANCE.mBindDeviceList)) {
            return;
        }

        if (isExist(curBean, ModuleBusiness.INSTANCE.getDeviceRespBeanList())) { // 分享，配网
            DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mBindDeviceList);
            L.d(TAG, "foundDevice to bind list." + curBean.toString());

            if (mOnScanListener != null) {
                mOnScanListener.onBindDeviceListUpdate();
            }
        }
    }

    public static synchronized BLEScanner getInstance() {
        if (sBLEScanner == null) {
            sBLEScanner = new BLEScanner();
        }
        return sBLEScanner;
    }

    public void setOnScanListener(OnScanListener mOnScanListener) {
        this.mOnScanListener = mOnScanListener;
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
     * A null or empty account list counts as no match.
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
     * Entry point for callers that scan on their own. It parses the raw advertisement and returns
     * the bean when the device may be offered for adding, otherwise null; it also returns null
     * when parsing fails.
     */
    public BLEScanDevBean onDeviceFounded(String scanName, String address, int rssi, byte[] data) {
        BLEScanDevBean curBean = TuyaBeaconParser.parserBLEBean(scanName, address, rssi, data);

        return dealWithDevice(curBean);
    }

    /**
     * Non-shared unbound devices replace same-UUID entries in the unbind list and are returned.
     * Non-shared bound devices replace entries in the bind list after a reset check, and null is
     * returned. Shared bound devices give null if already in the account list; otherwise they
     * leave the unbind list and are re-added only if the sync reset check does not answer false.
     * Shared unbound devices are added and returned without removing earlier entries.
     */
    private BLEScanDevBean dealWithDevice(BLEScanDevBean curBean) {
        if (curBean == null) {
            return null;
        }

        L.d(TAG, "onDeviceFounded() curBean  = " + curBean);
        if (curBean.isShare == false) {
            // 不是分享的设备
            if (curBean.isBind == false) {
                // 未绑定
                removeOtherBean(curBean.devUuId, DeviceScanCache.INSTANCE.mUnbindDeviceList);

                // Entries with this UUID were removed just before, so this bean takes their place.
                DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                return curBean;
            } else {
                // 已绑定
                removeOtherBean(curBean.devUuId, DeviceScanCache.INSTANCE.mBindDeviceList);
                ResetDeviceManager.INSTANCE.checkDeviceForReset(curBean);

                DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mBindDeviceList);
                return null;
            }
        } else {
            // 分享的设备
            if (curBean.isBind) {
                // 已绑定
                if (isExist(curBean, ModuleBusiness.INSTANCE.getDeviceRespBeanList())) {
                    return null;
                }

                removeOtherBean(curBean.devUuId, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                // null is treated like true; only an explicit false drops the device, which by
                // then has already been removed from the unbind cache.
                Boolean isBind = ResetDeviceManager.INSTANCE.syncCheckDeviceForReset(curBean);
                if (isBind != null && !isBind) {
                    return null;
                }

                DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                return curBean;
            } else {
                // 未绑定
                DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                return curBean;
            }
        }

    }

    /**
     * Removes every entry with the given UUID, not just the first.
     */
    private void removeOtherBean(String devUuid, List<BLEScanDevBean> list) {
        Iterator<BLEScanDevBean> iterator = list.iterator();
        while (iterator.hasNext()) {
            BLEScanDevBean bean = iterator.next();
            if (TextUtils.equals(bean.devUuId, devUuid)) {
                iterator.remove();
            }
        }
    }

    /**
     * Uses the default 30000 ms scan and calls clearBindCache first, which start(long) does not
     * do.
     */
    public void start() {
        L.d(TAG, "start:scan ");
        request.setDuration(TIME_OUT_SCAN);
        DeviceScanCache.INSTANCE.clearBindCache();

        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).addScanRequest(request);
    }

    /**
     * Keeps the bind cache and uses the caller's duration. The shared request keeps this duration
     * until start() resets it to 30000 ms.
     */
    public void start(long timeout) {
        L.d(TAG, "timeout:" + timeout + " start:scan ");
        request.setDuration(timeout);
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).addScanRequest(request);
    }

    /**
     * Stops this request only; DeviceScanCache is left as it is.
     */
    public void stopWithNoneClearCache() {
        L.d(TAG, "stopWithNoneClearCache.....");
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).removeScanRequest(request);
    }

    /**
     * Same effect as stopWithNoneClearCache: it removes the request without touching any cache.
     */
    public void stop() {
        L.d(TAG, "stop.....");
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).removeScanRequest(request);
    }

    /**
     * Linear search that returns the first bean with a matching UUID, or null.
     */
    private BLEScanDevBean foundBLEConfigDevBeanInCacheByUUID(String uuId, List<BLEScanDevBean> cacheList) {
        BLEScanDevBean curBindDev = null;
        for (BLEScanDevBean devBean : cacheList) {
            if (TextUtils.equals(devBean.devUuId, uuId)) {
                curBindDev = devBean;
                break;
            }
        }
        return curBindDev;
    }

    /**
     * Only the first unbind-list entry with this UUID is removed; the bind list is not touched.
     */
    public void updateCacheDataForBindSuccessDev(String uuid) {
        BLEScanDevBean curBindDev = foundBLEConfigDevBeanInCacheByUUID(uuid, DeviceScanCache.INSTANCE.mUnbindDeviceList);
        if (curBindDev != null) {
            DeviceScanCache.INSTANCE.mUnbindDeviceList.remove(curBindDev);
        }
    }

    /**
     * Notified after each new addition to mBindDeviceList from scan results; dealWithDevice never
     * calls it.
     */
    public interface OnScanListener {
        /**
         * 已配网设备事件回调
         */
        void onBindDeviceListUpdate();
    }
}
