/*
 * Holds one device found in a Bluetooth scan. The constructor records the name, address, signal
 * strength and raw advertisement record, and the setBLEDevBeanInfo overloads later fill in the
 * parsed fields. The overloads chain: the plug-and-play form calls the advFlag form, which sets
 * advFlag and then delegates to the base form, while the short form passes fixed defaults to the
 * base form. Because equals and hashCode depend on address alone, hash sets and maps key these
 * beans by address.
 */
package com.tuya.sdk.ble.core.bean;

import android.text.TextUtils;

/**
 * Equality and hash use only address, so beans with the same address but other fields differing
 * count as equal.
 */
public class BLEScanDevBean {
    /**
     * Address is the key for equals and hashCode, so changing it while the bean sits in a HashSet
     * or HashMap leaves the bean under a stale hash bucket.
     */
    public String address;
    public String deviceName;
    public int deviceType;
    public int category;
    public int rssi;
    public int protocolVersion;
    public boolean isBind = false;
    public boolean isShare = false;
    public boolean support5G = false; // The device supports wifi 5G
    public boolean isProductKey = false;
    public boolean plugPlayFlag = false;
    public int advFlag; // the advertisement's frame flags
    public String productId;
    public byte[] productIdRaw;
    public String devUuId;
    public String mac;
    public byte[] scanRecord;

    public final static int TYPE_SINGLE_BLE = 100;
    public final static int TYPE_WIFI = 200;
    public final static int TYPE_ZIGBEE = 300;

    /**
     * Fields not taken here stay at their defaults (false, 0 or null) until one of the
     * setBLEDevBeanInfo overloads is called.
     */
    public BLEScanDevBean(String deviceName, String address, int rssi, byte[] scanRecord) {
        this.deviceName = deviceName;
        this.address = address;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Base form that every other overload ends in; it never writes advFlag, plugPlayFlag, address,
     * deviceName, rssi or scanRecord, so those keep their earlier values.
     */
    public void setBLEDevBeanInfo(boolean isBind, boolean isShare, int protocolVersion, String productId, byte[] productIdRaw, String devUuId, String mac, boolean support5G, boolean isProductKey,
                                  int category,
                                  int deviceType) {
        this.isBind = isBind;
        this.isShare = isShare;
        this.protocolVersion = protocolVersion;
        this.productId = productId;
        this.productIdRaw = productIdRaw;
        this.devUuId = devUuId;
        this.mac = mac;
        this.support5G = support5G;
        this.isProductKey = isProductKey;
        this.category = category;
        this.deviceType = deviceType;
    }

    /**
     * The advertisement parsers' form: adds the frame flags, and (second form) the plug-and-play
     * flag.
     */
    public void setBLEDevBeanInfo(boolean isBind, boolean isShare, int advFlag, int protocolVersion, String productId, byte[] productIdRaw, String devUuId, String mac, boolean support5G, boolean isProductKey,
                                  int category, int deviceType) {
        // The base form does not touch advFlag, so it must be stored here before or after the
        // delegation.
        this.advFlag = advFlag;
        setBLEDevBeanInfo(isBind, isShare, protocolVersion, productId, productIdRaw, devUuId, mac, support5G, isProductKey, category, deviceType);
    }

    public void setBLEDevBeanInfo(boolean isBind, boolean isShare, int advFlag, int protocolVersion, String productId, byte[] productIdRaw, String devUuId, String mac, boolean support5G, boolean isProductKey,
                                  int category, int deviceType, boolean plugPlayFlag) {
        setBLEDevBeanInfo(isBind, isShare, advFlag, protocolVersion, productId, productIdRaw, devUuId, mac, support5G, isProductKey, category, deviceType);
        // None of the chained calls writes plugPlayFlag, so it is set separately once they return.
        this.plugPlayFlag = plugPlayFlag;
    }

    public void setBLEDevBeanInfo(boolean isBind, int protocolVersion, String productId, byte[] productIdRaw, String devUuId,
                                  int category,
                                  int deviceType) {
        // Short form: isShare, support5G and isProductKey are false and mac is set to an empty
        // string.
        setBLEDevBeanInfo(isBind, false, protocolVersion, productId, productIdRaw, devUuId, "", false, false, category, deviceType);
    }

    /**
     * Copies every field except the enclosing object identity; the arrays are shared with devBean,
     * not duplicated.
     */
    public void copyObj(BLEScanDevBean devBean) {
        isBind = devBean.isBind;
        isShare = devBean.isShare;
        protocolVersion = devBean.protocolVersion;
        productId = devBean.productId;
        deviceName = devBean.deviceName;
        productIdRaw = devBean.productIdRaw;
        devUuId = devBean.devUuId;
        mac = devBean.mac;
        address = devBean.address;
        rssi = devBean.rssi;
        support5G = devBean.support5G;
        isProductKey = devBean.isProductKey;
        scanRecord = devBean.scanRecord;
        category = devBean.category;
        // The list stops here: advFlag and plugPlayFlag are not copied, so they keep this bean's
        // own values.
        deviceType = devBean.deviceType;
    }

    /**
     * TextUtils.equals treats two null values as equal.
     */
    public boolean isDevUUIDEquals(BLEScanDevBean object) {
        // The argument must not be null, because its devUuId is read directly.
        return TextUtils.equals(devUuId, object.devUuId);
    }

    public boolean isAddressEquals(BLEScanDevBean object) {
        return TextUtils.equals(address, object.address);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so an instance of a subclass never equals a plain
        // BLEScanDevBean, even when both have the same address, which keeps equals symmetric.
        if (o == null || BLEScanDevBean.class != o.getClass()) {
            return false;
        }
        BLEScanDevBean pObj = (BLEScanDevBean) o;
        // Two beans whose addresses are both null compare equal here, yet hashCode throws for
        // either of them.
        return isAddressEquals(pObj);
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException if address is null.
        return address.hashCode();
    }

    @Override
    public String toString() {
        // Only the scalar and string fields are printed; advFlag, plugPlayFlag, productIdRaw and
        // scanRecord are left out.
        return "BLEScanDevBean{" +
                "address='" + address + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceType=" + deviceType +
                ", category=" + category +
                ", rssi=" + rssi +
                ", protocolVersion=" + protocolVersion +
                ", isBind=" + isBind +
                ", isShare=" + isShare +
                ", support5G=" + support5G +
                ", isProductKey=" + isProductKey +
                ", productId='" + productId + '\'' +
                ", devUuId='" + devUuId + '\'' +
                ", mac='" + mac + '\'' +
                '}';
    }
}
