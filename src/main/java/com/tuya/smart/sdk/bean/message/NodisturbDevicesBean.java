/*
 * Serializable pair of one device's id and name, with plain getters and setters.
 */
package com.tuya.smart.sdk.bean.message;

import java.io.Serializable;

/**
 * A device that do-not-disturb can be set for.
 */
public class NodisturbDevicesBean implements Serializable {

    /**
     * One device per object, whereas DeviceAlarmNotDisturbVO holds its devices as a single devIds
     * string.
     */
    public String devId;
    public String devName;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }
}
