package com.tuya.sdk.sigmesh.bean;

/**
 * One data point of a vendor message: its id, its schema type and its value.
 */
public class DpCommandBean {

    /**
     * The fields are public as well as reachable through the accessors; both paths read and write
     * the same values.
     */
    public String dpId;
    public String dpType;
    public Object dpValue;

    public String getDpId() {
        return dpId;
    }

    public void setDpId(String dpId) {
        this.dpId = dpId;
    }

    public String getDpType() {
        return dpType;
    }

    public void setDpType(String dpType) {
        this.dpType = dpType;
    }

    public Object getDpValue() {
        return dpValue;
    }

    public void setDpValue(Object dpValue) {
        this.dpValue = dpValue;
    }
}
