package com.tuya.smart.interior.event;

/**
 * Event bus model: a device's info changed (devId), or one of its sub-devices (gwId is its gateway).
 */
public class DevUpdateEventModel {
    public String devId;
    public String gwId;

    public String getDevId() {
        return devId;
    }

    public String getGwId() {
        return gwId;
    }

    /**
     * Leaves both devId and gwId null.
     */
    public DevUpdateEventModel() {
    }

    public DevUpdateEventModel(String devId, String gwId) {
        this.devId = devId;
        this.gwId = gwId;
    }
}
