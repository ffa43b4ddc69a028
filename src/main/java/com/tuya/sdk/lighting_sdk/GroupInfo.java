/*
 * Mutable bean describing a group by name, numeric group id, integer type and description, plus a
 * list of GroupBean entries; every field is public and mirrored by a getter and setter that do no
 * checks.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.sdk.bean.GroupBean;

import java.util.List;

public class GroupInfo {
    public String name;
    public long groupId;
    public int type;
    public String description;
    public List<GroupBean> devices;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<GroupBean> getDevices() {
        return devices;
    }

    /**
     * Stores the given list reference itself, so later changes to that list show through
     * getDevices.
     */
    public void setDevices(List<GroupBean> devices) {
        this.devices = devices;
    }

}
