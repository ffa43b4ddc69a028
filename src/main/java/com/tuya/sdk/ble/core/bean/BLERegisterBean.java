/*
 * Holds a registration answer in private fields, each with a plain getter and setter and no
 * validation.
 */
package com.tuya.sdk.ble.core.bean;

/**
 * Cloud answer to a BLE device's registration; the error fields are set when it failed.
 */
public class BLERegisterBean {
    /**
     * Has the same seven fields as the activation answer; the classes are unrelated types, so code
     * handling both must read each one separately.
     */
    private String devId;
    private String name;
    private String iconUrl;
    private String localKey;
    private String beaconKey;
    private String errorCode;
    /**
     * No setter clears the error fields, so a bean reused after a failure keeps its error beside
     * any new success fields.
     */
    private String errorMsg;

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

    public String getLocalKey() {
        return localKey;
    }

    public void setLocalKey(String localKey) {
        this.localKey = localKey;
    }

    public String getBeaconKey() {
        return beaconKey;
    }

    public void setBeaconKey(String beaconKey) {
        this.beaconKey = beaconKey;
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
