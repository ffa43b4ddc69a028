/*
 * Carries the Wi-Fi values ssid, password and token, together with mesh addressing, session key
 * and a callback, for a WifiInfoAction. build() passes the builder itself to the WifiInfoAction
 * constructor, and setters return this for chaining. The session key is copied in and out. The
 * password reads back as an empty string when unset, while ssid and token can read back as null.
 */
package com.tuya.sdk.tuyamesh.blemesh.builder;

import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.sdk.tuyamesh.blemesh.action.WifiInfoAction;

public class WifiInfoBuilder {
    private String macAddress;
    private byte[] sessionKey;
    private BlueMeshAction.IAction commandAction;
    private boolean noResponse;
    private int meshAddress;
    private int vendorId;
    private String ssid;
    private String password;
    private String token;

    public String getMacAddress() {
        return macAddress;
    }

    public WifiInfoBuilder setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    /**
     * There is no null branch here: getSessionKey throws NullPointerException before a key is set,
     * and setSessionKey throws when given null.
     */
    public byte[] getSessionKey() {
        return sessionKey.clone();
    }

    public WifiInfoBuilder setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey.clone();
        return this;
    }

    public BlueMeshAction.IAction getCommandAction() {
        return commandAction;
    }

    public WifiInfoBuilder setCommandAction(BlueMeshAction.IAction commandAction) {
        this.commandAction = commandAction;
        return this;
    }

    public boolean isNoResponse() {
        return noResponse;
    }

    public WifiInfoBuilder setNoResponse(boolean noResponse) {
        this.noResponse = noResponse;
        return this;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public WifiInfoBuilder setMeshAddress(int meshAddress) {
        this.meshAddress = meshAddress;
        return this;
    }

    public WifiInfoAction build() {
        return new WifiInfoAction(this);
    }

    public int getVendorId() {
        return vendorId;
    }

    public WifiInfoBuilder setVendorId(int vendorId) {
        this.vendorId = vendorId;
        return this;
    }

    public String getSsid() {
        return ssid;
    }

    public WifiInfoBuilder setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    /**
     * A password that was never set, or was set to null, reads as "", so callers always get a
     * non-null string. An explicitly set empty password also reads as "", so the two cases cannot
     * be told apart through this getter.
     */
    public String getPassword() {
        if (password == null) return "";
        return password;
    }

    public WifiInfoBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getToken() {
        return token;
    }

    public WifiInfoBuilder setToken(String token) {
        this.token = token;
        return this;
    }
}
