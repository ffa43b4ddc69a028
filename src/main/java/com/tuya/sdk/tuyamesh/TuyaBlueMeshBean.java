package com.tuya.sdk.tuyamesh;

import com.tuya.smart.sdk.bean.BlueMeshBean;

/**
 * A classic mesh that this phone is connected to, with the node it goes through.
 */
public class TuyaBlueMeshBean extends BlueMeshBean {

    private int vendorId;
    private String macAdress;
    /**
     * The getter and setter hand over this array itself, not a copy, so changes to it are shared.
     */
    private byte[] sessionKey;
    private int status;

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public String getMacAdress() {
        return macAdress;
    }

    public void setMacAdress(String macAdress) {
        this.macAdress = macAdress;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
