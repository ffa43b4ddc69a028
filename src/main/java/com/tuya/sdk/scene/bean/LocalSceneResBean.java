/*
 * A serializable holder for one local scene binding of a device. Its public fields mirror the
 * accessors. dpId is a long and reads 0 when it is unset; the other fields are strings and start
 * null.
 */
package com.tuya.sdk.scene.bean;

import java.io.Serializable;

/**
 * A local scene binding of a device.
 */
public class LocalSceneResBean implements Serializable {

    public String devId;
    public long dpId;
    public String gwId;
    public String localSid;
    public String ruleId;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public long getDpId() {
        return dpId;
    }

    public void setDpId(long dpId) {
        this.dpId = dpId;
    }

    public String getGwId() {
        return gwId;
    }

    public void setGwId(String gwId) {
        this.gwId = gwId;
    }

    public String getLocalSid() {
        return localSid;
    }

    public void setLocalSid(String localSid) {
        this.localSid = localSid;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }
}
