/*
 * Holds one shared device's id, names, icon URL, room and two share flags, as public fields with
 * matching getters and setters. Because it is Serializable, it can be put into a Bundle as it is.
 */
package com.tuya.smart.home.sdk.bean;

import java.io.Serializable;

/**
 * A shared device.
 */
public class DeviceShareBean implements Serializable {

    public String devId;
    public String deviceName;
    public String homeName;
    /**
     * Stored as text; nothing here checks that it is a valid URL.
     */
    public String iconUrl;
    public String room;
    /**
     * Both flags start false and are set independently; nothing here keeps them consistent with
     * each other.
     */
    public boolean share;
    public boolean tempShare;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getHomeName() {
        return homeName;
    }

    public void setHomeName(String homeName) {
        this.homeName = homeName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public boolean isTempShare() {
        return tempShare;
    }

    public void setTempShare(boolean tempShare) {
        this.tempShare = tempShare;
    }
}
