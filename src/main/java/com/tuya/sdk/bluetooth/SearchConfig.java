/*
 * A mutable settings holder for a device search: a timeout, a name, a type list, a callback and a
 * device list. Each setter stores its argument and returns the same instance, so calls can be
 * chained, as in new SearchConfig().setName(n).setTimeout(t). The fields are also public, so code
 * can set them directly without the setters.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

import java.util.List;

public class SearchConfig {
    /**
     * Stays 100 when setTimeout is never called.
     */
    public int timeout = 100;
    public String name;
    public String[] types;
    public SearchCallback callback;
    public List<SearchDeviceBean> devices;

    public List<SearchDeviceBean> getDevices() {
        return devices;
    }

    public SearchConfig setDevices(List<SearchDeviceBean> devices) {
        this.devices = devices;
        return this;
    }

    public SearchCallback getCallback() {
        return callback;
    }

    public SearchConfig setCallback(SearchCallback callback) {
        this.callback = callback;
        return this;
    }

    public int getTimeout() {
        return timeout;
    }

    public SearchConfig setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public String getName() {
        return name;
    }

    public SearchConfig setName(String name) {
        this.name = name;
        return this;
    }

    public String[] getTypes() {
        return types;
    }

    public SearchConfig setTypes(String[] types) {
        this.types = types;
        return this;
    }
}
