/*
 * Singleton cache of BLE scan results, split into an unbound list and a bound list, both wrapped
 * as synchronized lists. addNewScanDevBean merges a scanned device into whichever list it is
 * given, keeping one entry per device uuid. The clear methods empty either both lists or only the
 * bound one.
 */
package com.tuya.sdk.ble.core.manager;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum DeviceScanCache {
    INSTANCE;
    public List<BLEScanDevBean> mUnbindDeviceList;
    public List<BLEScanDevBean> mBindDeviceList;

    DeviceScanCache() {
        mUnbindDeviceList = Collections.synchronizedList(new ArrayList<BLEScanDevBean>());
        mBindDeviceList = Collections.synchronizedList(new ArrayList<BLEScanDevBean>());
    }

    /**
     * Under the list's lock, walks the list for an entry with the same device uuid. If one is
     * found with a different address, the existing entry copies the new bean's data so it stays in
     * its list position. If one is found with the same address, nothing changes. If none is found,
     * the new bean is appended.
     */
    public void addNewScanDevBean(BLEScanDevBean bleScanDevBean, List<BLEScanDevBean> bleScanDevBeanList) {
        boolean isHasDev = false;
        // The scan and the add below both run under the list's lock.
        synchronized (bleScanDevBeanList) {
        for (BLEScanDevBean bean : bleScanDevBeanList) {
            if (bean.isDevUUIDEquals(bleScanDevBean)) {
                isHasDev = true;
                if (!bean.isAddressEquals(bleScanDevBean)) {
                    bean.copyObj(bleScanDevBean);
                }
                break;
            }
        }
        if (!isHasDev) {
            bleScanDevBeanList.add(bleScanDevBean);
        }
        }
    }

    /**
     * Each list is cleared under its own lock, so another thread may see the bound list still
     * filled after the unbound list is empty.
     */
    public void clearCache() {
        mUnbindDeviceList.clear();
        mBindDeviceList.clear();
    }

    public void clearBindCache() {
        mBindDeviceList.clear();
    }
}
