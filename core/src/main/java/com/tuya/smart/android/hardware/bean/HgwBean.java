package com.tuya.smart.android.hardware.bean;

/**
 * A device found on the LAN (its UDP broadcast): id, address, protocol version and state.
 */
public class HgwBean {
    public String gwId;
    public String ip;
    public String version;
    public int active;
    public boolean encrypt;

    public String getGwId() {
        return gwId;
    }

    public String getIp() {
        return ip;
    }

    public int getActive() {
        return active;
    }

    public boolean isEncrypt() {
        return encrypt;
    }
}
