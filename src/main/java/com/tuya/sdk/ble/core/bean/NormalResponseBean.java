/*
 * Stores the four decoded reply values as ints, set one by one with no range check.
 */
package com.tuya.sdk.ble.core.bean;

/**
 * Plain reply of a v1 device: frame type, result byte, OTA version and packet limit.
 */
public class NormalResponseBean {
    private int type;
    private int data;
    private int version;
    /**
     * The packet limit exactly as the device reported it; no cap is applied here.
     */
    private int maximum;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    /**
     * Prints all four values, so a log shows the whole reply; the class defines no equals or
     * hashCode.
     */
    @Override
    public String toString() {
        return "NormalResponseBean{type=" + type + ", data=" + data + ", version=" + version + ", maximum=" + maximum + '}';
    }
}
