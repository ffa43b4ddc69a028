package com.tuya.sdk.blescan;

import android.bluetooth.BluetoothDevice;

/**
 * One advertisement seen by the scanner. parseObject carries what a filter parsed out of it.
 */
public class ScanLeBean {
    public String name;
    public String address;
    public int rssi;
    public byte[] scanRecord;
    public BluetoothDevice device;
    /**
     * One bean is handed to every request in turn, so a value set here by one filter is seen by
     * the filters after it.
     */
    public Object parseObject;
}
