/*
 * Holds a group as plain public fields read through getters. Only meshId and groupPackId have
 * setters, so any other field changes only by direct assignment.
 */
package com.tuya.smart.sdk.bean;

import java.util.List;

/**
 * A group of the home with its devices.
 */
public class GroupBean {
    public long id;
    public String name;
    public String productId;
    public String localKey;
    public String meshId;
    public String localId;
    public String category;
    public String groupPackId;
    public String groupKey;
    public String masterDevId;
    public int type;
    public int groupType;
    /**
     * Kept apart from both lists: nothing here keeps this count equal to the size of devIds or
     * deviceBeans.
     */
    public int deviceNum;
    /**
     * The id list and the bean list are independent; neither is derived from the other here, and
     * either may be null.
     */
    public List<String> devIds;
    public List<DeviceBean> deviceBeans;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProductId() {
        return productId;
    }

    public String getMeshId() {
        return meshId;
    }

    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }

    public String getLocalId() {
        return localId;
    }

    public String getCategory() {
        return category;
    }

    public void setGroupPackId(String groupPackId) {
        this.groupPackId = groupPackId;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public String getMasterDevId() {
        return masterDevId;
    }

    public int getType() {
        return type;
    }

    public int getGroupType() {
        return groupType;
    }

    public int getDeviceNum() {
        return deviceNum;
    }

    public List<DeviceBean> getDeviceBeans() {
        return deviceBeans;
    }
}
