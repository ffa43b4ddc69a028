/*
 * Holds one beacon device's description, filled through the nested Builder, whose build copies the
 * builder's fields into a new instance; equality and hashing depend on the mac alone.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import java.util.Objects;

public class BeaconInfo {

    public String deviceName;

    public boolean bound = false;

    public int type;

    public String key;

    public long serialNumber;

    /**
     * Fixed at 60000 ms; neither the Builder nor the constructor sets it.
     */
    public long timeout = 1000 * 60;

    public String info;

    public String uuid;

    public String mac;

    /**
     * Setters return the builder so calls chain; unset fields keep Java defaults, with bound
     * false.
     */
    public static class Builder {
        public String deviceName;
        public boolean bound = false;
        public int type;
        public String key;
        public long serialNumber;
        public String info;
        public String uuid;
        public String mac;

        public Builder setSerialNumber(long serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public Builder setMac(String mac) {
            this.mac = mac;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setBound(boolean bound) {
            this.bound = bound;
            return this;
        }

        public Builder setInfo(String info) {
            this.info = info;
            return this;
        }

        public Builder setDeviceName(String name) {
            this.deviceName = name;
            return this;
        }

        public BeaconInfo build() {
            return new BeaconInfo(this);
        }
    }

    /**
     * Copies each builder field; timeout is not among them, so it keeps its initializer.
     */
    public BeaconInfo(Builder builder) {
        this.serialNumber = builder.serialNumber;
        this.mac = builder.mac;
        this.key = builder.key;
        this.uuid = builder.uuid;
        this.type = builder.type;
        this.bound = builder.bound;
        this.deviceName = builder.deviceName;
        this.info = builder.info;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public String getInfo() {
        return info;
    }

    public String getKey() {
        return key;
    }

    public String getUuid() {
        return uuid;
    }

    public int getType() {
        return type;
    }

    public boolean isBound() {
        return bound;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMac() {
        return mac;
    }

    /**
     * Two infos with the same mac are equal even if key, sn or type differ, and two with null macs
     * are also equal; the exact class match excludes subclasses.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || BeaconInfo.class != obj.getClass()) {
            return false;
        }
        BeaconInfo that = (BeaconInfo) obj;
        return TextUtils.equals(mac, that.mac);
    }

    /**
     * Hashes only mac, in line with equals, so infos with the same mac collapse into one entry in
     * hash sets and maps.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mac);
    }
}
