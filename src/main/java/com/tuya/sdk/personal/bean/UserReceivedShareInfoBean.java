/*
 * A serializable holder that ShareBusiness.getReceivedShareInfo returns. UserShareInfoBean extends
 * it unchanged.
 */
package com.tuya.sdk.personal.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The devices received from one sharer.
 */
public class UserReceivedShareInfoBean implements Serializable {

    public String name;
    public String mobile;
    /**
     * Stays null until it is set, so check for null before iterating.
     */
    public List<DevShareBean> devices;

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

    public List<DevShareBean> getDevices() {
        return devices;
    }

    public void setDevices(List<DevShareBean> devices) {
        this.devices = devices;
    }
}
