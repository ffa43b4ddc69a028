/*
 * A serializable holder of a name, a mobile string and a list of DeviceShareBean entries, each a
 * public field with a plain getter and setter. ShareSentUserDetailBean inherits all of them.
 */
package com.tuya.smart.home.sdk.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The devices received from one sharer.
 */
public class ShareReceivedUserDetailBean implements Serializable {

    public String name;
    public String mobile;
    /**
     * Serializing this object also writes the list, so the list and its elements must be
     * serializable at runtime or writing throws NotSerializableException.
     */
    public List<DeviceShareBean> devices;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public List<DeviceShareBean> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceShareBean> devices) {
        this.devices = devices;
    }
}
