package com.tuya.smart.android.ble.api;

/**
 * What the BLE controller needs to pre-connect or activate a device: its address, the home, the Wi-Fi for a multi-mode device, and the listeners.
 */
public class BleControllerBean {
    public String uuid;
    public String address;
    public String mac;
    public String productId;
    public String deviceName;
    public int deviceType;
    public long homeId;
    public boolean isShare;
    public String ssid;
    public String pwd;
    public String token;
    public long timeout;
    public OnBleActivatorListener onBleActivatorListener;
    public OnBleConnectListener onBleConnectListener;
}
