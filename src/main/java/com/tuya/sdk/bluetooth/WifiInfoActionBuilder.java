/*
 * Collects the inputs for one WifiInfoAction: target device id, mesh key, Wi-Fi SSID, password and
 * token, an ack flag and two integer indices. build() passes the builder to the WifiInfoAction
 * constructor, which reads everything through the getters. The mesh key is copied on set and on
 * get, so setMeshKey(null), or getMeshKey() before a key is set, throws NullPointerException. An
 * unset password reads back as an empty string, while an unset SSID or token reads back as null.
 */
package com.tuya.sdk.bluetooth;

public class WifiInfoActionBuilder {

    public String deviceId;
    public byte[] meshKey;
    public String ssid;
    public String password;
    public String token;
    public MeshCallbacks.SendCallback callback;
    public boolean needAck;
    public int vendorId;
    public int meshIndex;

    public String getDeviceId() {
        return deviceId;
    }

    public WifiInfoActionBuilder setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public byte[] getMeshKey() {
        return meshKey.clone();
    }

    public WifiInfoActionBuilder setMeshKey(byte[] meshKey) {
        this.meshKey = meshKey.clone();
        return this;
    }

    public MeshCallbacks.SendCallback getCallback() {
        return callback;
    }

    public WifiInfoActionBuilder setCallback(MeshCallbacks.SendCallback callback) {
        this.callback = callback;
        return this;
    }

    public boolean isNeedAck() {
        return needAck;
    }

    public WifiInfoActionBuilder setNeedAck(boolean enableAck) {
        this.needAck = enableAck;
        return this;
    }

    public int getVendorId() {
        return vendorId;
    }

    public WifiInfoActionBuilder setVendorId(int mVendorId) {
        this.vendorId = mVendorId;
        return this;
    }

    /**
     * The action copies the values and serialises the credentials in its constructor, so setter
     * calls after build() do not change it.
     */
    public WifiInfoAction build() {
        return new WifiInfoAction(this);
    }

    public int getMeshIndex() {
        return meshIndex;
    }

    public WifiInfoActionBuilder setMeshIndex(int mMeshIndex) {
        this.meshIndex = mMeshIndex;
        return this;
    }

    /**
     * WifiInfoAction calls getBytes() on this, so the SSID must be set before build().
     */
    public String getSsid() {
        return ssid;
    }

    public WifiInfoActionBuilder setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    /**
     * An empty string lets WifiInfoAction encode a zero-length password field instead of failing
     * on null.
     */
    public String getPassword() {
        if (password == null) {
            return "";
        }
        return password;
    }

    public WifiInfoActionBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Like the SSID, the token must be set before build(), because a null here throws in
     * WifiInfoAction.
     */
    public String getToken() {
        return token;
    }

    public WifiInfoActionBuilder setToken(String token) {
        this.token = token;
        return this;
    }
}
