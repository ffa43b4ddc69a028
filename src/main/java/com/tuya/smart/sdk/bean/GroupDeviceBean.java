package com.tuya.smart.sdk.bean;

/**
 * A device as a member of a group.
 */
public class GroupDeviceBean {
    /**
     * The field is public, so the setter is not the only way to write it.
     */
    public DeviceBean deviceBean;

    public DeviceBean getDeviceBean() {
        return deviceBean;
    }

    public void setDeviceBean(DeviceBean deviceBean) {
        this.deviceBean = deviceBean;
    }
}
