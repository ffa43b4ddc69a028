/*
 * Plain holder for a device id and a list of integer dp ids, with bean-style getters and setters;
 * the setter keeps the list reference it is given.
 */
package com.tuya.sdk.bluemesh.bean;

import java.util.List;

public class SubDevGetDpBean {

    public String devId;

    //dpId数组
    public List<Integer> dpId;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public List<Integer> getDpId() {
        return dpId;
    }

    public void setDpId(List<Integer> dpId) {
        this.dpId = dpId;
    }
}
