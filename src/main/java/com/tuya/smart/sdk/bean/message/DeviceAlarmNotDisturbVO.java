/*
 * Serializable record of one do-not-disturb schedule. It holds a numeric id, start and end times,
 * the devices it covers and its repeat days, with the times and the device list all held as
 * strings.
 */
package com.tuya.smart.sdk.bean.message;

import java.io.Serializable;

/**
 * A do-not-disturb schedule.
 */
public class DeviceAlarmNotDisturbVO implements Serializable {

    public long id;
    /**
     * Nothing here checks the format of either time, or that the end follows the start.
     */
    public String startTime;
    public String endTime;
    /**
     * All device ids share one String rather than a list, unlike NodisturbDevicesBean, which holds
     * one device per object.
     */
    public String devIds;
    public String loops;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getDevIds() {
        return devIds;
    }

    public void setDevIds(String devIds) {
        this.devIds = devIds;
    }

    public String getLoops() {
        return loops;
    }

    public void setLoops(String loops) {
        this.loops = loops;
    }
}
