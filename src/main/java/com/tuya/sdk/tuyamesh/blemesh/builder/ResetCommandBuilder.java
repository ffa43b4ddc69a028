/*
 * Collects the mesh address, vendor id, session key and callback for a ResetMeshAddressAction, and
 * build() hands the builder itself to that action's constructor. Setters return this, so calls can
 * be chained in any order before build(). The session key is copied when stored and when read,
 * with null kept as null. The mesh address and vendor id default to 0 if they are never set.
 */
package com.tuya.sdk.tuyamesh.blemesh.builder;

import com.tuya.sdk.tuyamesh.blemesh.action.ResetMeshAddressAction;

public class ResetCommandBuilder {

    private String macAddress;
    private byte[] sessionKey;
    private int meshAddress;
    private int vendorId;
    /**
     * Kept by reference and null until setResetCommandAction is called; getResetCommandAction
     * returns the same object.
     */
    private ResetMeshAddressAction.IResetMeshAction resetCommandAction;

    public String getMacAddress() {
        return macAddress;
    }

    public ResetCommandBuilder setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    public byte[] getSessionKey() {
        if (sessionKey != null) {
            return sessionKey.clone();
        }
        return null;
    }

    public ResetCommandBuilder setSessionKey(byte[] sessionKey) {
        if (sessionKey != null) {
            this.sessionKey = sessionKey.clone();
        } else {
            this.sessionKey = null;
        }
        return this;
    }

    public ResetCommandBuilder setResetCommandAction(ResetMeshAddressAction.IResetMeshAction resetCommandAction) {
        this.resetCommandAction = resetCommandAction;
        return this;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public ResetCommandBuilder setMeshAddress(int meshAddress) {
        this.meshAddress = meshAddress;
        return this;
    }

    public ResetMeshAddressAction build() {
        return new ResetMeshAddressAction(this);
    }

    public int getVendorId() {
        return vendorId;
    }

    public ResetCommandBuilder setVendorId(int vendorId) {
        this.vendorId = vendorId;
        return this;
    }

    public ResetMeshAddressAction.IResetMeshAction getResetCommandAction() {
        return resetCommandAction;
    }
}
