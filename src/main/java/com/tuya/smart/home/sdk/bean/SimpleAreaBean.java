/*
 * Describes one area node: its areaId, a parentAreaId, several int codes for level, source, type
 * and status, a name, a groupSize count, and an areas list of further SimpleAreaBean nodes, so
 * instances nest into a tree. Unlike the share beans, it does not implement Serializable. All
 * fields are public, and the accessors do no checking.
 */
package com.tuya.smart.home.sdk.bean;

import java.util.ArrayList;

public class SimpleAreaBean {
    public long areaId;
    /**
     * A long like areaId, defaulting to 0 when unset.
     */
    public long parentAreaId;
    /**
     * None of these int codes is range-checked here, and unset ones read as 0.
     */
    public int level;
    public int roomLevel;
    public int roomSource;
    public String name;
    public int type;
    public int canCreateStatus;
    public int groupSize;
    /**
     * Holds children of the same type. It is declared as ArrayList rather than List, so the setter
     * needs an ArrayList. It stays null until set, and iterating it while unset throws
     * NullPointerException.
     */
    public ArrayList<SimpleAreaBean> areas;

    public long getAreaId() {
        return areaId;
    }

    public void setAreaId(long areaId) {
        this.areaId = areaId;
    }

    public long getParentAreaId() {
        return parentAreaId;
    }

    public void setParentAreaId(long parentAreaId) {
        this.parentAreaId = parentAreaId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getRoomLevel() {
        return roomLevel;
    }

    public void setRoomLevel(int roomLevel) {
        this.roomLevel = roomLevel;
    }

    public int getRoomSource() {
        return roomSource;
    }

    public void setRoomSource(int roomSource) {
        this.roomSource = roomSource;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCanCreateStatus() {
        return canCreateStatus;
    }

    public void setCanCreateStatus(int canCreateStatus) {
        this.canCreateStatus = canCreateStatus;
    }

    public int getGroupSize() {
        return groupSize;
    }

    public void setGroupSize(int groupSize) {
        this.groupSize = groupSize;
    }

    public ArrayList<SimpleAreaBean> getAreas() {
        return areas;
    }

    public void setAreas(ArrayList<SimpleAreaBean> areas) {
        this.areas = areas;
    }
}
