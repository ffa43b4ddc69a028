/*
 * Sorts parsed BLE advertisements into the bind and unbind lists of the shared DeviceScanCache,
 * through two separate routes. While scanning, the request's onDeviceFounded callback parses each
 * result and passes non-shared beans to addToBindList and shared ones to handleAccountDevice; both
 * only ever add to the bind list, and they notify the listener when they do. processScanResult is
 * the other route: it sends a parsed bean through processDevice, which replaces cached entries by
 * UUID and returns the bean only when it should be offered as addable. The single instance comes
 * from getInstance, and every start and stop call adds or removes the same scanRequest.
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
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.Iterator;
import java.util.List;

@TargetApi(18)
final public class BleDeviceScanner {
    public static final String TAG = "tyble_Scanner";

    public static final int DEFAULT_TIMEOUT = 30 * 1000;

    public static BleDeviceScanner instance;
    /**
     * Called only from the scan-callback route, after a new entry enters the bind list;
     * processDevice never calls it.
     */
    public BindListListener listener;

    public interface BindListListener {
        void onBindListChanged();
    }

    public void setListener(BindListListener callback) {
        listener = callback;
    }

    /**
     * Synchronized so that concurrent first calls share one instance, which also means one
     * scanRequest.
     */
    public static synchronized BleDeviceScanner getInstance() {
        if (instance == null) {
            instance = new BleDeviceScanner();
        }
        return instance;
    }


    /**
     * Parses a result and sorts it into the shared cache. It returns the bean only when it should
     * be shown as addable, and returns null otherwise, including when parsing fails.
     */
    public BLEScanDevBean processScanResult(String name, String deviceID, int rssi, byte[] scanRecord) {
        // A failed parse gives null, and processDevice passes that null straight back.
        return processDevice(BleAdvParser.parseScanResult(name, deviceID, rssi, scanRecord));
    }


    @Deprecated
    public void startScan() {
        startScanWithTimeout(DEFAULT_TIMEOUT);
    }

    /**
     * Only the bind cache is cleared, so unbound entries from earlier scans survive into this one.
     */
    public void startScanWithTimeout(long timeout) {
        L.d(TAG, "timeout:" + timeout + " start:scan ");
        // The same request object is reused for every scan, so the duration from the latest call
        // replaces any earlier one.
        scanRequest.setDuration(timeout);
        DeviceScanCache.INSTANCE.clearBindCache();
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).addScanRequest(scanRequest);
    }

    /**
     * Stops the scan while leaving the shared cache as it is.
     */
    public void stopScanKeepCache() {
        L.d(TAG, "stopWithNoneClearCache.....");
        // Does the same removal as stopScan; neither stop method touches the cache.
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).removeScanRequest(scanRequest);
    }

    public void stopScan() {
        L.d(TAG, "stop.....");
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).removeScanRequest(scanRequest);
    }


    /**
     * An unknown uuid does nothing, and because findDeviceByUuid stops at its first hit, only the
     * first matching entry is removed.
     */
    public void removeUnbindDevice(String uuid) {
        BLEScanDevBean uuidBean = findDeviceByUuid(uuid, DeviceScanCache.INSTANCE.mUnbindDeviceList);
        if (uuidBean != null) {
            DeviceScanCache.INSTANCE.mUnbindDeviceList.remove(uuidBean);
        }
    }


    /**
     * A device already cached by UUID is only refreshed. New unbound devices are never added here;
     * only new bound ones are cached, and they notify the listener.
     */
    private void addToBindList(BLEScanDevBean bean) {
        if (bean.isBind) {
            // updateExistingDevice returns true when the UUID is already cached, so despite its
            // name, newDev being true means the device is known and has only been refreshed.
            boolean newDev = updateExistingDevice(bean, DeviceScanCache.INSTANCE.mBindDeviceList);
            if (newDev) {
                return;
            }
        }


        if (!bean.isBind) {
            // Here a known unbound device is only refreshed in place.
            boolean newDev = updateExistingDevice(bean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
            if (newDev) {
                return;
            }
        }

        // A new unbound device reaches this point and is dropped without being cached.
        if (bean.isBind) {
            DeviceScanCache.INSTANCE.addNewScanDevBean(bean, DeviceScanCache.INSTANCE.mBindDeviceList);
            L.d(TAG, "foundDevice to bind list." + bean.toString());
            if (listener != null) {
                listener.onBindListChanged();
            }
        }
    }


    /**
     * Shared devices go into the bind list only when their UUID is in the account device list.
     * Ones already in the unbind list are only refreshed.
     */
    private void handleAccountDevice(BLEScanDevBean bean) {
        // The || short-circuits, so a UUID found in the unbind list is never searched for, or
        // refreshed, in the bind list.
        boolean uuidNoIncludeList = updateExistingDevice(bean, DeviceScanCache.INSTANCE.mUnbindDeviceList)
                || updateExistingDevice(bean, DeviceScanCache.INSTANCE.mBindDeviceList);
        if (uuidNoIncludeList) {
            return;
        }

        // A null or empty account list returns false, so no shared device is added in that case.
        boolean uuidIncludeAccountList = isInAccountList(bean, ModuleBusiness.INSTANCE.getDeviceRespBeanList());
        if (uuidIncludeAccountList) {
            // isBind is not checked here; account membership alone puts the device in the bind
            // list.
            DeviceScanCache.INSTANCE.addNewScanDevBean(bean, DeviceScanCache.INSTANCE.mBindDeviceList);
            L.d(TAG, "foundDevice to bind list." + bean.toString());
            if (listener != null) {
                listener.onBindListChanged();
            }
        }
    }


    /**
     * Stops at the first UUID match. The cached object keeps its identity and takes the new bean's
     * fields only when the address differs, so a repeat advertisement from the same address leaves
     * the entry unchanged.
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

    private boolean isInAccountList(BLEScanDevBean bean, List<DeviceRespBean> accountDeviceBeans) {
        if (accountDeviceBeans == null || accountDeviceBeans.size() == 0) {
            return false;
        }

        boolean uuidIncludeAccountList = false;
        for (DeviceRespBean accountBean : accountDeviceBeans) {
            // TextUtils.equals treats two null strings as equal, so a null account UUID matches a
            // bean whose devUuId is null.
            if(!TextUtils.equals(accountBean.getUuid(),bean.devUuId)){
                continue;
            }else{
                uuidIncludeAccountList = true;
                break;
            }

        }
        return uuidIncludeAccountList;
    }


    private BLEScanDevBean processDevice(BLEScanDevBean curBean) {
        if (curBean == null) {
            return null;
        }
        L.d(TAG, "onDeviceFounded() curBean  = " + curBean);

        // Non-shared devices replace any cached entry with the same UUID, so the latest
        // advertisement wins. Bound ones are only cached and are never returned.
        if (!curBean.isShare) {
            if (!curBean.isBind) {
                removeDeviceByUuid(curBean.devUuId, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                return curBean;
            } else {
                removeDeviceByUuid(curBean.devUuId, DeviceScanCache.INSTANCE.mBindDeviceList);
                // The reset check is called before the fresh bean is added to the bind list.
                ResetDeviceManager.INSTANCE.checkDeviceForReset(curBean);
                DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mBindDeviceList);
                return null;
            }
        }


        // A shared bound device that already belongs to the account is not offered.
        if (curBean.isBind && isInAccountList(curBean, ModuleBusiness.INSTANCE.getDeviceRespBeanList())) {
            return null;
        }

        if (curBean.isBind) {
            // Any unbind entry with this UUID is removed before the reset check, so it is gone
            // even when the check declines to report the device.
            removeDeviceByUuid(curBean.devUuId, DeviceScanCache.INSTANCE.mUnbindDeviceList);
            // The check is synchronous and may return null. Null is treated the same as false,
            // meaning the device is not reported.
            Boolean needReportDevice = ResetDeviceManager.INSTANCE.syncCheckDeviceForReset(curBean);
            if (needReportDevice != null && needReportDevice) {
                DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                return curBean;
            } else {
                return null;
            }
        } else {
            // A shared unbound device is appended directly; unlike the non-shared path, earlier
            // entries with the same UUID are not removed first.
            DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
            return curBean;
        }

    }

    /**
     * Removes every entry that matches, not just the first, and deletes through the iterator so
     * the list can change while it is being walked.
     */
    private void removeDeviceByUuid(String uuid, List<BLEScanDevBean> list) {
        Iterator<BLEScanDevBean> it = list.iterator();
        while (it.hasNext()) {
            BLEScanDevBean item = it.next();
            if (TextUtils.equals(item.devUuId, uuid)) {
                it.remove();
            }
        }
    }

    /**
     * Returns the first entry that matches, or null when none does.
     */
    private BLEScanDevBean findDeviceByUuid(String uuid, List<BLEScanDevBean> list) {
        BLEScanDevBean uuidBean = null;
        Iterator<BLEScanDevBean> it = list.iterator();
        while (it.hasNext()) {
            BLEScanDevBean item = it.next();
            if (TextUtils.equals(item.devUuId, uuid)) {
                uuidBean = item;
                break;
            }
        }
        return uuidBean;
    }

    /**
     * A field initializer, so it is built when the singleton is constructed.
     */
    public ScanRequest scanRequest = new ScanRequest.Builder()
            .setType(FilterTypeEnum.ADD)
            .setDuration(DEFAULT_TIMEOUT)
            .setTag("BLEScanner")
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
                public void onDeviceFounded(ScanLeBean scanLeBean) {
                    // Results that cannot be parsed are ignored, so they never touch the cache or
                    // the listener.
                    BLEScanDevBean curBean = BleAdvParser.parseScanResult(scanLeBean.name, scanLeBean.address, scanLeBean.rssi, scanLeBean.scanRecord);
                    if (curBean == null) {
                        return;
                    }
                    L.i(TAG, "address = " + scanLeBean.address + ", isBind = " + curBean.isBind + ", name = " + scanLeBean.name + "，category = " + curBean.category + ",deviceType = " + curBean.deviceType);

                    // This route returns nothing to callers; its only effects are cache updates
                    // and listener calls.
                    if (!curBean.isShare) {
                        addToBindList(curBean);
                    } else {
                        handleAccountDevice(curBean);
                    }
                }
            })
            .build();


}
