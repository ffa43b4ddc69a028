package com.tuya.smart.android.ble.api;

/**
 * A BLE device whose id, name or login key changed.
 */
public class BleControllerUpdateBean {
    public String devId;
    public String devName;
    public String loginKey;
}
