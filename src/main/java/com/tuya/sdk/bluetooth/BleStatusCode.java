/*
 * Integer status codes grouped in hundreds by phase: startup, connection, file loading and
 * upgrade. OtaHelper posts and handles STATUS_FILE_LOADED once firmware is read.
 */
package com.tuya.sdk.bluetooth;

public class BleStatusCode {
    public static final int STATUS_INIT = 100;
    public static final int STATUS_RUNNING = 101;
    public static final int STATUS_READY = 102;
    public static final int STATUS_CONNECTED = 200;
    public static final int STATUS_LOADING = 300;
    public static final int STATUS_PREPARING = 301;
    public static final int STATUS_FILE_LOADED = 302;
    public static final int STATUS_UPGRADING = 400;
    public static final int STATUS_UPGRADE_DONE = 401;
    public static final int STATUS_UPGRADE_FAILED = 402;
}
