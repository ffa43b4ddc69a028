/*
 * Describes a BLE device to connect to, with its identity, connection address, direct-connect flag
 * and connect level. Two instances count as the same target when their uuid strings match, so
 * hash-based sets and maps keep one entry per uuid whatever the other fields hold.
 */
package com.tuya.sdk.ble.core.connect.bean;

import android.text.TextUtils;

import com.tuya.smart.android.ble.builder.BleConnectBuilder;

import java.util.Map;

public class TargetDeviceBean {
    public String uuid;
    public String productId;
    public String devId;
    public String deviceName;
    public String localKey;
    public int deviceType;
    public long updateTime = 0;
    public boolean isBind;
    public boolean isShare;
    public Map<String, Object> params;
    /**
     * is direct connect
     */
    public boolean isDirectly = false;
    public String address;
    public BleConnectBuilder.Level level = BleConnectBuilder.Level.NORMAL;

    public TargetDeviceBean() {
    }

    /**
     * hashCode is overridden to match uuid-based equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Because the check compares exact classes, an instance of a subclass is never equal to a
        // plain TargetDeviceBean, even when the uuids match.
        if (obj == null || TargetDeviceBean.class != obj.getClass()) {
            return false;
        }
        TargetDeviceBean deviceBean = (TargetDeviceBean) obj;
        // TextUtils.equals treats two null uuids as equal, so two beans with no uuid compare
        // equal.
        return TextUtils.equals(uuid, deviceBean.uuid);
    }

    @Override
    public int hashCode() {
        // A null uuid hashes to 0, which matches equals treating two null uuids as the same.
        return uuid == null ? 0 : uuid.hashCode();
    }

    @Override
    public String toString() {
        // Prints only the name, direct flag, level and address; uuid, devId and localKey are left
        // out of the text.
        return "Target{" +
                ", deviceName='" + deviceName + '\'' +
                ", isDirectly=" + isDirectly +
                ", level=" + level +
                ", address='" + address + '\'' +
                '}';
    }
}
