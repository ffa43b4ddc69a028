/*
 * Holds the auth-key answer. The key and random are public fields that also have accessors, while
 * the device and error details are private with getters and setters.
 */
package com.tuya.sdk.ble.core.connect.bean;

/**
 * Cloud answer to an auth-key request (tuya.m.device.auth.key.get): the device's encrypted auth key
 * and the random that goes with it, or the error.
 */
public class AuthKeyBean {
    /**
     * Both strings are stored as given; any decoding of the key or random happens outside this
     * class.
     */
    public String encryptedAuthKey;
    public String random;
    private String devId;
    private String name;
    private String iconUrl;
    /**
     * Set on failure instead of the key fields; nothing here clears one group when the other is
     * set.
     */
    private String errorCode;
    private String errorMsg;

    public String getEncryptedAuthKey() {
        return encryptedAuthKey;
    }

    public void setEncryptedAuthKey(String encryptedAuthKey) {
        this.encryptedAuthKey = encryptedAuthKey;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
