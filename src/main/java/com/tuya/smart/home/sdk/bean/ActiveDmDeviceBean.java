/*
 * Holds the fields parsed from the registration answer as public fields with read-only getters and
 * no setters. The getters return the stored values unchanged.
 */
package com.tuya.smart.home.sdk.bean;

/**
 * The cloud's answer when a multi-mode device registers: its id, keys and time-zone settings.
 */
public class ActiveDmDeviceBean {
    public String resultCode;
    public String devId;
    public String localKey;
    public String schema;
    public String schemaId;
    /**
     * Stays 0, and resetFactory stays false, when the answer leaves these fields out.
     */
    public int capability;
    public boolean resetFactory;
    public String secKey;
    public String stdTimeZone;
    public String timeZone;
    /**
     * Typed Object, so it keeps whatever form the parser produced, and callers must check its type
     * before use.
     */
    public Object dstIntervals;

    public String getResultCode() {
        return resultCode;
    }

    public String getDevId() {
        return devId;
    }

    public String getLocalKey() {
        return localKey;
    }

    public String getSchema() {
        return schema;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public int getCapability() {
        return capability;
    }

    public boolean getResetFactory() {
        return resetFactory;
    }

    public String getSecKey() {
        return secKey;
    }

    public String getStdTimeZone() {
        return stdTimeZone;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public Object getDstIntervals() {
        return dstIntervals;
    }
}
