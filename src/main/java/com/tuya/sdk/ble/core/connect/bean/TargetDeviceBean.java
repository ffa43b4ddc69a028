/*
 * Describes a BLE device to connect to, together with connection options such as level, scan
 * timeout and auto-connect. Identity for equals and hashCode is the uuid alone, so hash sets and
 * maps keep at most one entry per uuid, however the other fields differ.
 */
package com.tuya.sdk.ble.core.connect.bean;

import android.text.TextUtils;

import com.tuya.smart.android.ble.builder.BleConnectBuilder;

import java.util.Map;

public class TargetDeviceBean {
    public String address;
    public Map<String, Object> params;
    public long updateTime = 0;
    public String deviceName;
    public boolean isDirectly = false;
    public BleConnectBuilder.Level level = BleConnectBuilder.Level.NORMAL;
    public boolean bleRequestConn = false;

    public boolean autoConnect = false;
    public int scanTimeout;

    /**
     * hashCode is overridden to match uuid-based equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a TargetDeviceBean.
        if (o == null || TargetDeviceBean.class != o.getClass())
            return false;
        TargetDeviceBean bean = (TargetDeviceBean) o;
        // TextUtils.equals treats two null uuids as equal, which matches hashCode returning 0 for
        // null.
        return TextUtils.equals(uuid, bean.uuid);
    }

    @Override
    public int hashCode() {
        return uuid == null ? 0 : uuid.hashCode();
    }

    public String uuid;
    public int deviceType;
    public String devId;
    public boolean isBind;
    public String localKey;
    public String productId;
    public boolean isShare;

    @Override
    public String toString() {
        // Prints only display and connection fields; uuid, devId and localKey are left out.
        return "Target{" +
                ", deviceName='" + deviceName + '\'' +
                ", isDirectly=" + isDirectly +
                ", level=" + level +
                ", address='" + address + '\'' +
                '}';
    }
}
