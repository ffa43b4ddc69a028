/*
 * Holds one group package as plain data: its id, name, owning area id, type, top category, a dps
 * string and the GroupBean groups joined to it. Fields are public, so code may set them directly
 * or through the setters, with the same effect.
 */
package com.tuya.smart.lighting.sdk.bean;

import com.tuya.smart.sdk.bean.GroupBean;
import java.util.List;

public class GroupPackBean {
    public String groupPackageId;
    public String name;
    /**
     * Stays 0 until set.
     */
    public long areaId;
    /**
     * Kept as one string; nothing in this class parses it.
     */
    public String dps;
    public String type;
    public String topCategory;
    /**
     * Null until set; the setter keeps the passed list itself, so later changes to that list show
     * through getJoinedGroups.
     */
    public List<GroupBean> joinedGroups;

    public String getGroupPackageId() {
        return groupPackageId;
    }

    public void setGroupPackageId(String groupPackageId) {
        this.groupPackageId = groupPackageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getAreaId() {
        return areaId;
    }

    public void setAreaId(long areaId) {
        this.areaId = areaId;
    }

    public String getDps() {
        return dps;
    }

    public void setDps(String dps) {
        this.dps = dps;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTopCategory() {
        return topCategory;
    }

    public void setTopCategory(String topCategory) {
        this.topCategory = topCategory;
    }

    public List<GroupBean> getJoinedGroups() {
        return joinedGroups;
    }

    public void setJoinedGroups(List<GroupBean> joinedGroups) {
        this.joinedGroups = joinedGroups;
    }
}
