/*
 * Holds one page of DeviceRespBean devices, as returned by the group pack device queries.
 */
package com.tuya.smart.lighting.sdk.bean;

import com.tuya.smart.interior.device.bean.DeviceRespBean;
import java.util.List;

public class GroupDeviceListRespBean {
    /**
     * Null until set; nothing here initialises it.
     */
    public List<DeviceRespBean> devices;

    public List<DeviceRespBean> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceRespBean> devices) {
        this.devices = devices;
    }
}
