/*
 * Declares beacon operations keyed by a device id string or a long group id. Commands report
 * through IResultCallback, while isBeaconLocalOnline answers at once and dismissGroup takes no
 * callback; dps travel as one String.
 */
package com.tuya.smart.android.ble;

import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;

/**
 * Beacon (advertising-only) devices (handed out by ITuyaBlePlugin).
 */
public interface ITuyaBeaconManager {
    boolean isBeaconLocalOnline(String devId);

    void publishDps(String devId, String dps, IResultCallback callback);

    void publishGroupDps(long groupId, String dps, IResultCallback callback);

    void addDevice(String devId, long groupId, IResultCallback callback);

    void deleteDevice(String devId, long groupId, IResultCallback callback);

    void dismissGroup(long groupId);

    void resetFactoryLocal(DeviceBean deviceBean, IResultCallback callback);

    void queryDevicesStatus(List<String> devIdList, IResultCallback callback);
}
