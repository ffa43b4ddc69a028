/*
 * Fluent holder for the settings of a WifiInfoAction. Each setter returns the builder, and build()
 * passes the builder to the WifiInfoAction constructor. That constructor copies the values and
 * packs the payload at once, so later changes to the builder do not reach an action already built.
 */
package com.tuya.sdk.bluetooth;

public class WifiInfoActionBuilder {

    public String deviceName;
    public byte[] meshKey;
    public String ssid;
    public String password;
    public String token;
    public MeshCommand.Callback listener;
    public boolean encrypted;
    public int meshAddress;
    public int vendorId;

    public String getDeviceName() {
        return deviceName;
    }

    public WifiInfoActionBuilder setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    /**
     * Both mesh key accessors copy the array, so callers and the action never share the builder's
     * array; both throw NullPointerException while the key is null.
     */
    public byte[] getMeshKey() {
        return meshKey.clone();
    }

    public WifiInfoActionBuilder setMeshKey(byte[] meshKey) {
        this.meshKey = meshKey.clone();
        return this;
    }

    public MeshCommand.Callback getListener() {
        return listener;
    }

    public WifiInfoActionBuilder setListener(MeshCommand.Callback listener) {
        this.listener = listener;
        return this;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public WifiInfoActionBuilder setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public WifiInfoActionBuilder setMeshAddress(int meshAddress) {
        this.meshAddress = meshAddress;
        return this;
    }

    public int getVendorId() {
        return vendorId;
    }

    public WifiInfoActionBuilder setVendorId(int vendorId) {
        this.vendorId = vendorId;
        return this;
    }

    public String getSsid() {
        return ssid;
    }

    public WifiInfoActionBuilder setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public String getPassword() {
        // A missing password becomes an empty string, which WifiInfoAction encodes as a zero
        // length byte.
        return password == null ? "" : password;
    }

    public WifiInfoActionBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Unlike the password, ssid and token get no default and must be set before build().
     */
    public String getToken() {
        return token;
    }

    public WifiInfoActionBuilder setToken(String token) {
        this.token = token;
        return this;
    }

    public WifiInfoAction build() {
        return new WifiInfoAction(this);
    }
}
