package com.tuya.smart.sdk.bean;

/**
 * What a single-BLE pairing needs; timeout in milliseconds.
 */
public class BleActivatorBean {
    public long homeId;
    public String uuid;
    public String address;
    public String productId;
    public int deviceType;
    public boolean isShare;
    /**
     * Milliseconds: 60000 is one minute.
     */
    public long timeout;
}
