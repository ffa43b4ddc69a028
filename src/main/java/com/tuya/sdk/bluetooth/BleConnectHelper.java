/*
 * Turns a DeviceBean into a TargetDeviceBean for BLE connection work and decides whether a device
 * should get a connect task. buildTargetBean and buildConnectTargetBean both copy name, id,
 * product id, uuid and the first six characters of the local key. buildTargetBean also fills
 * address, device type and update time from the DataKV cache keyed by the device uuid, while
 * buildConnectTargetBean sets a NORMAL or FORCE level instead. A cached entry is a "type#address"
 * string, with its time stored under the key plus "_time".
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.connect.bean.TargetDeviceBean;
import com.tuya.sdk.ble.core.utils.DataKV;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * @Description 蓝牙连接的帮助方法
 */
public class BleConnectHelper {
    public static final String TAG = "tyble_" + "CMHelper";
    /**
     * Cached connection hints for one device; loadCacheEntry leaves type -1, address null and time
     * 0 when nothing usable is stored.
     */
    public static class CacheEntry {
        public int deviceType;
        public String address;
        public long updateTime = 0;

        public CacheEntry(int deviceType, String address, long updateTime) {
            this.deviceType = deviceType;
            this.address = address;
            this.updateTime = updateTime;
        }
    }

    /**
     * Returns "" for a null bean and null for a null key. A key shorter than six characters is
     * returned unchanged; otherwise its first six are kept, e.g. "abcdefgh" gives "abcdef".
     */
    public static String getLocalKeyPrefix(DeviceBean deviceBean) {
        if (deviceBean == null) {
            return "";
        }
        String localKey = deviceBean.localKey;
        if (localKey != null && localKey.length() >= 6) {
            localKey = localKey.substring(0, 6);
        }
        return localKey;
    }

    /**
     * 加载缓存实体
     *
     * @param key 缓存键
     * @return 缓存实体
     */
    public static CacheEntry loadCacheEntry(String key) {
        int type = -1;
        String address = null;
        long updateTime = 0;
        String value = DataKV.INSTANCE.getV(key, "");
        if (!TextUtils.isEmpty(value)) {
            try {
                String[] splitStrArr = value.split("#");
                // Exactly two parts are required, e.g. "2#addr" gives type 2 and address "addr";
                // any other count keeps the defaults. A non-numeric type makes parseInt throw
                // before address and time are set, so the entry also keeps its defaults.
                if (splitStrArr.length == 2) {
                    type = Integer.parseInt(splitStrArr[0]);
                    address = splitStrArr[1];
                    updateTime = DataKV.INSTANCE.getUpdateTime(key + "_time", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new CacheEntry(type, address, updateTime);
    }

    /**
     * 判断当前设备是否需要添加连接任务
     * 如果是WiFi设备,而且还在线就不要添加连接任务
     * @param bean 设备Bean
     * @return true-需要添加连接任务
     */
    public static boolean needsConnectTask(DeviceBean bean) {
        boolean has = false;
        // True only for a Bluetooth device with a product bean that is not a Wi-Fi device
        // currently online; a null bean or product bean gives false.
        if (bean != null && bean.getProductBean() != null && bean.isBluetooth()) {
            // 如果是WiFi设备,而且还在线就不要添加连接任务
            if (bean.getProductBean().hasWifi() && bean.getIsOnline()) {
                has = false;
                L.d(TAG, "addConnectTask: name = " + bean.getName() + ", devId = " + bean.getDevId());
            } else {
                has = true;
            }
        }
        return has;
    }

    public static TargetDeviceBean buildTargetBean(DeviceBean bean) {
        TargetDeviceBean targetBean = new TargetDeviceBean();
        targetBean.deviceName = bean.name;
        targetBean.devId = bean.devId;
        targetBean.localKey = getLocalKeyPrefix(bean);
        targetBean.productId = bean.productId;
        targetBean.uuid = bean.uuid;
        // The uuid is the cache key, so a device with no usable entry gets address null, type -1
        // and update time 0.
        CacheEntry cacheEntry = loadCacheEntry(targetBean.uuid);
        targetBean.address = cacheEntry.address;
        targetBean.deviceType = cacheEntry.deviceType;
        targetBean.updateTime = cacheEntry.updateTime;
        targetBean.isDirectly = true;
        return targetBean;
    }

    public static TargetDeviceBean buildNormalTargetBean(DeviceBean bean) {
        return buildConnectTargetBean(bean, false);
    }

    public static TargetDeviceBean buildConnectTargetBean(DeviceBean bean, boolean isForceOperation) {
        TargetDeviceBean targetBean = new TargetDeviceBean();
        targetBean.deviceName = bean.name;
        targetBean.devId = bean.devId;
        targetBean.localKey = getLocalKeyPrefix(bean);
        targetBean.productId = bean.productId;
        targetBean.uuid = bean.uuid;
        // Unlike buildTargetBean, no cached address, type or time is loaded and isDirectly is not
        // set here.
        targetBean.level = isForceOperation ? BleConnectBuilder.Level.FORCE : BleConnectBuilder.Level.NORMAL;
        return targetBean;
    }
}
