/*
 * Converts a DeviceBean into the TargetDeviceBean used for a Bluetooth connection. It can also
 * fill in an address and device type cached in DataKV under the device uuid. The cache value is a
 * "type#address" string, and its time is stored under uuid + "_time". getCacheDeviceAddress parses
 * that value, swapToTarget copies the result, and isDeviceBeanAccess decides which devices should
 * get a connect task.
 */
package com.tuya.sdk.ble.core.open;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.connect.bean.TargetDeviceBean;
import com.tuya.sdk.ble.core.utils.DataKV;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.bean.DeviceBean;

public class CMHelper {
    private final static String TAG = "tyble_CMHelper";

    /**
     * Returns the first six characters of the local key. A key shorter than six comes back whole,
     * a null key returns null, and a null bean returns an empty string.
     */
    private static String getLoginKey(DeviceBean deviceBean){
        if(deviceBean == null){
            return "";
        }
        String localKey = deviceBean.localKey;
        if(localKey != null && localKey.length() >= 6 ){
            localKey = localKey.substring(0, 6);
        }
        return localKey;
    }

    /**
     * Parsed cache entry. A deviceType of -1 with a null address means no usable value was cached.
     */
    public static class BleCache{
        public int deviceType;
        public String address;
        public long updateTime = 0;
        public BleCache(int deviceType, String address, long updateTime) {
            this.deviceType = deviceType;
            this.address = address;
            this.updateTime = updateTime;
        }
    }


    /**
     * A stored value such as "3#AA:BB" gives type 3 and address "AA:BB". A value that does not
     * split into exactly two parts, or whose type is not numeric, leaves the defaults (-1, null,
     * 0). The update time is read only after the value splits into two parts.
     */
    public static BleCache getCacheDeviceAddress(String uuid){
        String address = null;
        int deviceType = -1;
        long updateTime = 0;
        String cacheValue = DataKV.INSTANCE.getV(uuid, "");
        if(!TextUtils.isEmpty(cacheValue)){
            try{
                String[] split = cacheValue.split("#");
                if(split.length == 2){
                    deviceType = Integer.parseInt(split[0]);
                    address = split[1];
                    updateTime = DataKV.INSTANCE.getUpdateTime(uuid + "_time" , 0);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return new BleCache(deviceType, address, updateTime);
    }

    /**
     * Returns false for a null bean, a bean without a product, a non-Bluetooth device, or a
     * Wi-Fi-capable product that is already online. Returns true otherwise.
     */
    public static boolean isDeviceBeanAccess(DeviceBean deviceBean) {
        if(deviceBean != null && deviceBean.getProductBean() != null && deviceBean.isBluetooth()) {
            // 已经配网成功的双模设备，取消掉
            if (deviceBean.getProductBean().hasWifi() && deviceBean.getIsOnline()) {
                L.d(TAG, "addConnectTask: name = " + deviceBean.getName() + ", devId = " + deviceBean.getDevId());
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Marks the target as direct and takes address, type and update time from the DataKV cache, so
     * an uncached device gets a null address and type -1.
     */
    public static TargetDeviceBean swapToTarget(DeviceBean deviceBean){
        TargetDeviceBean targetDeviceBean = new TargetDeviceBean();
        targetDeviceBean.deviceName = deviceBean.name;
        targetDeviceBean.devId = deviceBean.devId;
        targetDeviceBean.localKey = getLoginKey(deviceBean);
        targetDeviceBean.productId = deviceBean.productId;
        targetDeviceBean.uuid = deviceBean.uuid;
        BleCache cache = getCacheDeviceAddress(deviceBean.uuid);
        targetDeviceBean.address = cache.address;
        targetDeviceBean.deviceType = cache.deviceType;
        targetDeviceBean.updateTime = cache.updateTime;
        targetDeviceBean.isDirectly = true;
        return targetDeviceBean;
    }

    public static TargetDeviceBean swapToTargetNoCache(DeviceBean deviceBean){
        return swapToTargetNoCache(deviceBean,false);
    }
    /**
     * Leaves address, device type and update time unset and picks the connect level: FORCE when
     * isForce is true, NORMAL otherwise. The one-argument overload passes false.
     */
    public static TargetDeviceBean swapToTargetNoCache(DeviceBean deviceBean ,boolean isForce){
        TargetDeviceBean targetDeviceBean = new TargetDeviceBean();
        targetDeviceBean.deviceName = deviceBean.name;
        targetDeviceBean.devId = deviceBean.devId;
        targetDeviceBean.localKey = getLoginKey(deviceBean);
        targetDeviceBean.productId = deviceBean.productId;
        targetDeviceBean.uuid = deviceBean.uuid;
        targetDeviceBean.level = isForce ? BleConnectBuilder.Level.FORCE : BleConnectBuilder.Level.NORMAL;
        return targetDeviceBean;
    }

}
