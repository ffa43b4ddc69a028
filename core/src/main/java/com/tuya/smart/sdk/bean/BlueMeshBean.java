/*
 * Plain holder for a mesh's id, name, credentials, protocol version and sharing window. Its
 * getters return the public fields as they stand, with no copying or checks.
 */
package com.tuya.smart.sdk.bean;

/**
 * A Bluetooth mesh of the home as the cloud answers it.
 */
public class BlueMeshBean {
    public String meshId;
    public String name;
    public String code;
    public String password;
    public String localKey;
    public String key;
    public String pv;
    public boolean share;
    public boolean tempShare;
    /**
     * Start and end are independent longs: nothing here checks that start precedes end, or
     * compares either to the clock.
     */
    public long startTime;
    public long endTime;
    public long resptime;

    public String getMeshId() {
        return meshId;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getPassword() {
        return password;
    }

    public String getLocalKey() {
        return localKey;
    }

    public String getKey() {
        return key;
    }

    public String getPv() {
        return pv;
    }

    public boolean isShare() {
        return share;
    }

    public boolean isTempShare() {
        return tempShare;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getResptime() {
        return resptime;
    }
}
