package com.tuya.smart.sdk.bean;

/**
 * What a multi-mode pairing needs; timeouts in milliseconds. devId names the gateway (type 403)
 * or the device (Wi-Fi enable).
 */
public class MultiModeActivatorBean {
    public String uuid;
    public String address;
    public int deviceType;
    public long timeout;
    /**
     * Also in milliseconds: 30000 is thirty seconds.
     */
    public long phase1Timeout;
    public String ssid;
    public String pwd;
    public String mac;
    public String token;
    public long homeId;
    /**
     * Names the gateway for type 403, and the device itself when enabling Wi-Fi.
     */
    public String devId;
}
