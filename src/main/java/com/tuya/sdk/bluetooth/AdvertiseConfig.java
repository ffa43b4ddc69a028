/*
 * Mutable holder for BLE advertising settings. BleAdvertiser reads mode, transmit power and
 * timeout from it each time it builds the platform AdvertiseSettings, so changes made between
 * starts take effect on the next start.
 */
package com.tuya.sdk.bluetooth;

import android.bluetooth.le.AdvertiseSettings;

/**
 * 广播发送配置
 */
public class AdvertiseConfig {

    /**
     * TX_POWER_ULTRA_LOW / TX_POWER_LOW / TX_POWER_MEDIUM / TX_POWER_HIGH
     */
    public int txPower;

    /**
     * 广播操作的时间限制，以毫秒为单位。0表示无时间限制。
     */
    public int timeout;

    /**
     * ADVERTISE_MODE_LOW_POWER / ADVERTISE_MODE_BALANCED / ADVERTISE_MODE_LOW_LATENCY
     */
    public int mode;

    /**
     * 广播频率
     */
    public int interval;

    /**
     * The defaults are the highest transmit power and the lowest-latency mode, and a timeout of 0
     * lets advertising run until it is stopped.
     */
    public AdvertiseConfig() {
        txPower = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
        timeout = 0;
        mode = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;
        interval = 2;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
}
