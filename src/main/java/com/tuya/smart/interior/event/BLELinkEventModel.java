/*
 * Holds a device id and an online flag behind private fields, with plain accessors and a toString
 * that prints both.
 */
package com.tuya.smart.interior.event;

public class BLELinkEventModel {
    private String devId;
    private boolean online;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public String toString() {
        // Yields, for example, BLELinkEventModel{devId='d1', online=true}; a null devId prints as
        // 'null'.
        return "BLELinkEventModel{devId='" + devId + "', online=" + online + '}';
    }
}
