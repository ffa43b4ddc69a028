package com.tuya.smart.interior.event;

/**
 * Event bus model: a device reported dps (a JSON text); from names the channel that carried them.
 */
public class DeviceDpsUpdateEventModel {
    /**
     * A CommunicationEnum code; left unset it reads 0, which is MQTT.
     */
    public int from;
    public String devId;
    public String dps;

    public void setFrom(int from) {
        this.from = from;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setDps(String dps) {
        this.dps = dps;
    }
}
