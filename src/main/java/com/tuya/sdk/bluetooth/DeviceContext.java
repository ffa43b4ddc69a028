package com.tuya.sdk.bluetooth;

import com.tuya.sdk.blelib.connect.options.BleConnectOptions;

/**
 * The device a protocol delegate talks to, and how its link is made.
 */
public class DeviceContext {
    public final String mac;
    /**
     * mac and autoConnect are fixed at construction; the other fields may be set later.
     */
    public final boolean autoConnect;
    public BleConnectOptions channelConfig;
    /** The device id, when the caller knows it before the link is made. */
    public String devId;
    /** How many times a failed connect is tried again. */
    public int retries;

    public DeviceContext(String mac, boolean autoConnect) {
        this.mac = mac;
        this.autoConnect = autoConnect;
    }
}
