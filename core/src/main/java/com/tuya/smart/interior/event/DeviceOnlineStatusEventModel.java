package com.tuya.smart.interior.event;

/**
 * Event bus model: a device went on or off line; from names the channel that saw it.
 */
public class DeviceOnlineStatusEventModel {
    /**
     * A CommunicationEnum code; left unset it reads 0, the same as MQTT.
     */
    public int from;
    public String devId;
    public boolean online;

    public void setFrom(int from) {
        this.from = from;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
