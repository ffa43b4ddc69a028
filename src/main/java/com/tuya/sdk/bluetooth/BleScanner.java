/*
 * Keeps the shared bind and unbind lists in DeviceScanCache current from BLE advertisements and
 * holds no device lists of its own. Its one scanRequest, registered with TuyaBleScanner by
 * startScan, parses each advertisement and sends non-shared beans to addBindDevice and shared ones
 * to addBindDeviceIfKnown; these two only add new entries to the bind cache and then notify the
 * OnBindDeviceListener. parseDevice is a separate entry point for records received elsewhere:
 * processDevice replaces cache entries by UUID and returns the bean for unbound devices and for
 * shared bound ones that pass the reset check, and null in every other case.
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
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.Iterator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BleScanner {

    public static BleScanner instance;
    public static final String TAG = "tyble_Scanner";
    /**
     * 30 * 1000 = 30000, the duration startScan() sets on every call.
     */
    public static final int SCAN_DURATION = 30 * 1000;

    /**
     * The one listener told when a device joins the bind cache; replaced by setListener and may be
     * null.
     */
    public OnBindDeviceListener listener;


    public static synchronized BleScanner getInstance() {
        if (instance == null) {
            instance = new BleScanner();
        }
        return instance;
    }

    /**
     * A bean whose UUID is already in the cache list for its isBind flag is only updated.
     * Otherwise only a bound bean is added, to the bind cache, with the listener notified; a new
     * unbound bean is left out of both lists.
     */
    private void addBindDevice(BLEScanDevBean curBean) {

        if (curBean.isBind && updateExisting(curBean, DeviceScanCache.INSTANCE.mBindDeviceList)) {
            return;
        }
        if (!curBean.isBind && updateExisting(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList)) {
            return;
        }
        if (curBean.isBind) {
            DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mBindDeviceList);
            L.d(TAG, "foundDevice to bind list." + curBean.toString());

            if (listener != null) {
                listener.onBindDeviceFound();
            }
        }
    }

    /**
     * The first UUID match wins; when its address differs, copyObj is called on the stored entry
     * with the new bean. Returns whether any entry matched.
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
        // A null or empty list gives false without looping; UUIDs are compared with
        // TextUtils.equals, which treats two nulls as equal.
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
     * Unlike addBindDevice, this replaces instead of updating: an older entry with the same UUID
     * is removed before the new bean is added. A non-shared unbound bean goes to the unbind cache
     * and is returned; a non-shared bound one goes to the bind cache after the reset check, and
     * null is returned.
     */
    private BLEScanDevBean processDevice(BLEScanDevBean curBean) {

        if (curBean == null) return null;

        L.d(TAG, "onDeviceFounded() curBean  = " + curBean);

        if (!curBean.isShare) {
            if (!curBean.isBind) {
                removeByUuid(curBean.devUuId, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                return curBean;
            } else {
                removeByUuid(curBean.devUuId, DeviceScanCache.INSTANCE.mBindDeviceList);
                ResetDeviceManager.INSTANCE.checkDeviceForReset(curBean);
                DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mBindDeviceList);
                return null;
            }
        } else {

            // A shared bound device already in the account's list leaves the cache untouched.
            if (curBean.isBind && isInDeviceList(curBean, ModuleBusiness.INSTANCE.getDeviceRespBeanList())) {
                return null;
            }

            if (curBean.isBind) {
                // The entry is removed before the synchronous check, so a null or false result
                // leaves the device out of the cache and returns null; only TRUE puts it back and
                // returns it, and the null check avoids unboxing a null Boolean.
                removeByUuid(curBean.devUuId, DeviceScanCache.INSTANCE.mUnbindDeviceList);

                Boolean syncCheckDeviceForReset = ResetDeviceManager.INSTANCE.syncCheckDeviceForReset(curBean);
                if (syncCheckDeviceForReset != null && syncCheckDeviceForReset) {
                    DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                    return curBean;
                }
            } else {
                DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                return curBean;
            }

            return null;
        }
    }


    /**
     * Removes every entry with the UUID, not just the first, through the iterator so the list is
     * not changed under a for-each loop.
     */
    private void removeByUuid(String uuid, List<BLEScanDevBean> beans) {
        Iterator<BLEScanDevBean> iterator = beans.iterator();
        while (iterator.hasNext()) {
            BLEScanDevBean temp = iterator.next();
            if (TextUtils.equals(temp.devUuId, uuid)) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns the first entry with the UUID or null; a null uuid matches an entry whose UUID is
     * null.
     */
    private BLEScanDevBean findByUuid(String uuid, List<BLEScanDevBean> beans) {
        BLEScanDevBean bean = null;
        for (BLEScanDevBean temp : beans) {
            if (TextUtils.equals(temp.devUuId, uuid)) {
                bean = temp;
                break;
            }
        }
        return bean;
    }

    /**
     * A shared device already in the unbind or bind cache is only refreshed; otherwise it joins the
     * bind cache only if the account's device list holds its UUID.
     */
    private void addBindDeviceIfKnown(BLEScanDevBean curBean) {

        // The unbind cache is checked first; because of the short-circuit, a device found there is
        // not searched for or updated in the bind cache.
        if (updateExisting(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList)
                || updateExisting(curBean, DeviceScanCache.INSTANCE.mBindDeviceList)) {
            return;
        }
        boolean inDeviceList = isInDeviceList(curBean, ModuleBusiness.INSTANCE.getDeviceRespBeanList());
        if (inDeviceList) {
            DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mBindDeviceList);
            L.d(TAG, "foundDevice to bind list." + curBean.toString());

            if (listener != null) {
                listener.onBindDeviceFound();
            }
        }


    }

    public void setListener(OnBindDeviceListener listener) {
        this.listener = listener;
    }


    /**
     * Returns null when the record cannot be parsed or when processDevice decides the device is
     * not to be returned.
     */
    public BLEScanDevBean parseDevice(String name, String address, int rssi, byte[] scanRecord) {
        BLEScanDevBean bleScanDevBean = BleAdvertisementParser.parseScanBean(name, address, rssi, scanRecord);
        return processDevice(bleScanDevBean);
    }

    /**
     * Clears the bind cache and resets the duration to SCAN_DURATION, undoing any timeout left on
     * the shared request by startScan(long), which keeps both the cache and its duration.
     */
    public void startScan() {
        L.d(TAG, "start:scan ");
        scanRequest.setDuration(SCAN_DURATION);
        DeviceScanCache.INSTANCE.clearBindCache();
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).addScanRequest(scanRequest);
    }

    public void startScan(long timeout) {
        L.d(TAG, "timeout:" + timeout + " start:scan ");
        scanRequest.setDuration(timeout);
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).addScanRequest(scanRequest);
    }

    public void stopWithoutClearingCache() {
        L.d(TAG, "stopWithNoneClearCache.....");
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).removeScanRequest(scanRequest);
    }

    /**
     * Like stopWithoutClearingCache, this only removes the request; neither method clears the
     * cache.
     */
    public void stopScan() {
        L.d(TAG, "stop.....");
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).removeScanRequest(scanRequest);
    }

    /**
     * Removes only the first entry with the UUID, the one findByUuid returns.
     */
    public void removeUnbindDevice(String devUUID) {
        BLEScanDevBean bean = findByUuid(devUUID, DeviceScanCache.INSTANCE.mUnbindDeviceList);
        if (bean != null) {
            DeviceScanCache.INSTANCE.mUnbindDeviceList.remove(bean);
        }
    }

    public interface OnBindDeviceListener {
        void onBindDeviceFound();
    }

    public ScanRequest scanRequest = new ScanRequest.Builder()
            .setType(FilterTypeEnum.ADD)
            .setDuration(SCAN_DURATION)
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

                // Records that cannot be parsed are ignored; from this callback new entries go
                // only to the bind cache, and nothing is returned or reported apart from the
                // listener call.
                @Override
                public void onDeviceFounded(ScanLeBean leBeanScan) {
                    BLEScanDevBean curBean = BleAdvertisementParser.parseScanBean(
                            leBeanScan.name,
                            leBeanScan.address,
                            leBeanScan.rssi,
                            leBeanScan.scanRecord);
                    if (curBean == null) return;

                    L.i(TAG, "address = " + leBeanScan.address + ", isBind = " + curBean.isBind + ", name = " + leBeanScan.name + "\uff0ccategory = " + curBean.category + ",deviceType = " + curBean.deviceType);

                    if (!curBean.isShare) {
                        addBindDevice(curBean);
                    } else {
                        addBindDeviceIfKnown(curBean);
                    }
                }
            }).build();
}
