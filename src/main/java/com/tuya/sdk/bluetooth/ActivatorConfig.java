/*
 * Mutable settings for one activation run, filled through chained setters that each return this.
 * The LocalActivator constructor reads them once and keeps the device list and callback by
 * reference.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

import java.util.List;

public class ActivatorConfig {
    public String uuid;
    public String productId;
    public String deviceName;
    public String ssid;
    public String password;
    public String token;

    /**
     * Devices to activate, in order. LocalActivator removes entries from index 0 as it goes, so
     * the list passed in is emptied and must support removal.
     */
    public List<SearchDeviceBean> devices;
    /**
     * Receives step codes, per-device errors, added devices and the final onFinish.
     */
    public SearchCallback callback;

    /**
     * Limit for the whole run in seconds, not per device: the default 100 becomes a single 100000
     * ms timeout message scheduled at start.
     */
    public int timeoutSeconds = 100;

    public String getUuid() {
        return uuid;
    }

    public ActivatorConfig setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getProductId() {
        return productId;
    }

    public ActivatorConfig setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public ActivatorConfig setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getSsid() {
        return ssid;
    }

    public ActivatorConfig setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public ActivatorConfig setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getToken() {
        return token;
    }

    public ActivatorConfig setToken(String token) {
        this.token = token;
        return this;
    }


    public List<SearchDeviceBean> getDevices() {
        return devices;
    }

    public ActivatorConfig setDevices(List<SearchDeviceBean> devices) {
        this.devices = devices;
        return this;
    }

    public SearchCallback getCallback() {
        return callback;
    }

    public ActivatorConfig setCallback(SearchCallback callback) {
        this.callback = callback;
        return this;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public ActivatorConfig setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        return this;
    }
}
