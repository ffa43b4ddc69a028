/*
 * Gathers the target and group settings for a GroupAction through chained setters, and build()
 * hands the builder itself to the GroupAction constructor. The session key is copied when set and
 * when read, and null passes through unchanged; every other field is stored as given. Unset ints
 * such as groupId and vendorId stay 0 and noResponse stays false, because nothing here checks
 * them.
 */
package com.tuya.sdk.tuyamesh.blemesh.builder;

import com.tuya.sdk.tuyamesh.blemesh.action.GroupAction;

public class GroupBuilder {
    private String macAddress;
    private byte[] sessionKey;
    private boolean noResponse;
    private int meshAddress;
    private int vendorId;
    private int groupId;

    public String getMacAddress() {
        return macAddress;
    }

    public GroupBuilder setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    public byte[] getSessionKey() {
        if (sessionKey != null) {
            return sessionKey.clone();
        }
        return null;
    }

    public GroupBuilder setSessionKey(byte[] sessionKey) {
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

    public GroupBuilder setNoResponse(boolean noResponse) {
        this.noResponse = noResponse;
        return this;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public GroupBuilder setMeshAddress(int meshAddress) {
        this.meshAddress = meshAddress;
        return this;
    }

    /**
     * Each call yields a separate GroupAction built around this same builder.
     */
    public GroupAction build() {
        return new GroupAction(this);
    }

    public int getVendorId() {
        return vendorId;
    }

    public GroupBuilder setVendorId(int vendorId) {
        this.vendorId = vendorId;
        return this;
    }

    public int getGroupId() {
        return groupId;
    }

    public GroupBuilder setGroupId(int groupId) {
        this.groupId = groupId;
        return this;
    }
}
