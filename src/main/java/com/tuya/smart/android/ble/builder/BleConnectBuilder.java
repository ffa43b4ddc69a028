/*
 * Describes one connection request, and ITuyaBleManager.connectBleDevice takes a list of these.
 * Every setter returns this, so calls chain. Unset fields default to Level.NORMAL, false for both
 * flags and 0 for scanTimeout.
 */
package com.tuya.smart.android.ble.builder;

/**
 * One connect task: which device, how urgently, and whether to connect without a scan first.
 */
public class BleConnectBuilder {
    /**
     * Only NORMAL is set by default; nothing in this class orders or interprets the three levels.
     */
    public enum Level {
        NORMAL, FORCE, BLOCK
    }

    private String devId;
    private Level level = Level.NORMAL;
    private boolean directConnect;
    private boolean autoConnect;
    private int scanTimeout;

    public String getDevId() { return devId; }
    public BleConnectBuilder setDevId(String devId) { this.devId = devId; return this; }
    public Level getLevel() { return level; }
    public BleConnectBuilder setLevel(Level level) { this.level = level; return this; }
    public boolean isDirectConnect() { return directConnect; }
    public BleConnectBuilder setDirectConnect(boolean directConnect) { this.directConnect = directConnect; return this; }
    public boolean isAutoConnect() { return autoConnect; }
    public BleConnectBuilder setAutoConnect(boolean autoConnect) { this.autoConnect = autoConnect; return this; }
    public int getScanTimeout() { return scanTimeout; }
    public BleConnectBuilder setScanTimeout(int scanTimeout) { this.scanTimeout = scanTimeout; return this; }
}
