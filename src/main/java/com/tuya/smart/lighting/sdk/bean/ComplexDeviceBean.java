/*
 * Describes one device taking part in a group operation: its id, its mesh id, the groups it
 * already belongs to, and an int error type.
 */
package com.tuya.smart.lighting.sdk.bean;

import com.tuya.smart.sdk.bean.GroupBean;
import java.util.List;

public class ComplexDeviceBean {
    public String devId;
    /**
     * meshId is a String here, while IGroupManager takes mesh ids as long.
     */
    public String meshId;
    /**
     * May be null when the joined groups are unknown, since nothing initialises the field.
     */
    public List<GroupBean> joinedGroups;
    /**
     * errorType defaults to 0 and is set without any range check.
     */
    public int errorType;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getMeshId() {
        return meshId;
    }

    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }

    public List<GroupBean> getJoinedGroups() {
        return joinedGroups;
    }

    public void setJoinedGroups(List<GroupBean> joinedGroups) {
        this.joinedGroups = joinedGroups;
    }

    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }
}
