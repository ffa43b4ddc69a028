/*
 * Holds what an OtaAction is built from: addressing, session key, the data bytes, device key, pid
 * and a callback. build() passes the builder itself to the OtaAction constructor. Setters return
 * this, so calls chain in any order before build(). Both byte arrays are copied in and out, so
 * outside arrays cannot alter the stored state. Unlike the session key, the data array has no null
 * handling in either direction.
 */
package com.tuya.sdk.tuyamesh.blemesh.builder;

import com.tuya.sdk.tuyamesh.blemesh.action.OtaAction;

public class OtaBuilder {
    private String macAddress;
    private byte[] sessionKey;
    private boolean noResponse;
    private byte opcode;
    private int meshAddress;
    private byte[] data;
    private int vendorId;
    private String deviceKey;
    /**
     * Stored by reference and returned unchanged by getAction; it stays null until setAction is
     * called.
     */
    private OtaAction.OtaActionCallback mAction;
    private String pid;

    public String getDeviceKey() {
        return deviceKey;
    }

    public OtaBuilder setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
        return this;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public OtaBuilder setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    public OtaAction.OtaActionCallback getAction() {
        return mAction;
    }

    public OtaBuilder setAction(OtaAction.OtaActionCallback action) {
        mAction = action;
        return this;
    }

    public byte[] getSessionKey() {
        if (sessionKey != null) {
            return sessionKey.clone();
        }
        return null;
    }

    public OtaBuilder setSessionKey(byte[] sessionKey) {
        if (sessionKey != null) {
            this.sessionKey = sessionKey.clone();
        } else {
            this.sessionKey = null;
        }
        return this;
    }

    public boolean isNoResponse() {
        return noResponse;
    }

    public OtaBuilder setNoResponse(boolean noResponse) {
        this.noResponse = noResponse;
        return this;
    }

    public byte getOpcode() {
        return opcode;
    }

    public OtaBuilder setOpcode(byte opcode) {
        this.opcode = opcode;
        return this;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public OtaBuilder setMeshAddress(int meshAddress) {
        this.meshAddress = meshAddress;
        return this;
    }

    /**
     * There is no null branch, unlike setSessionKey: data must be non-null, because clone() on
     * null throws NullPointerException.
     */
    public OtaBuilder setData(byte[] data) {
        this.data = data.clone();
        return this;
    }

    public OtaAction build() {
        return new OtaAction(this);
    }

    public int getVendorId() {
        return vendorId;
    }

    public OtaBuilder setVendorId(int vendorId) {
        this.vendorId = vendorId;
        return this;
    }

    /**
     * Returns a fresh copy on every call; calling it before setData throws NullPointerException,
     * because data is still null.
     */
    public byte[] getData() {
        return data.clone();
    }

    public String getPid() {
        return pid;
    }

    public OtaBuilder setPid(String pid) {
        this.pid = pid;
        return this;
    }
}
