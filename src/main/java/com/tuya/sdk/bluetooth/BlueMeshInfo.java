/*
 * Gathers a mesh's sub-devices, groups and rooms in three public lists. Each list starts as null.
 * The matching add method creates an ArrayList on first use, while a setter replaces the list
 * outright, so later adds go into whatever list was set.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.sdk.bean.BlueMeshGroupBean;
import com.tuya.smart.sdk.bean.BlueMeshRoomBean;
import com.tuya.smart.sdk.bean.BlueMeshSubDevBean;

import java.util.ArrayList;
import java.util.List;

public class BlueMeshInfo {
    public List<BlueMeshSubDevBean> subDevices;
    public List<BlueMeshGroupBean> groups;
    public List<BlueMeshRoomBean> rooms;

    public void setSubDevices(List<BlueMeshSubDevBean> subDevices) {
        this.subDevices = subDevices;
    }

    public void setGroups(List<BlueMeshGroupBean> groups) {
        this.groups = groups;
    }

    public void setRooms(List<BlueMeshRoomBean> rooms) {
        this.rooms = rooms;
    }

    /**
     * Returns null until setSubDevices or addSubDev has run, so callers must check before
     * iterating.
     */
    public List<BlueMeshSubDevBean> getSubDevices() {
        return subDevices;
    }

    public void addSubDev(BlueMeshSubDevBean subDev) {
        if (subDevices == null) {
            subDevices = new ArrayList<>();
        }
        subDevices.add(subDev);
    }

    public List<BlueMeshGroupBean> getGroups() {
        return groups;
    }

    public void addGroup(BlueMeshGroupBean group) {
        if (groups == null) {
            groups = new ArrayList<>();
        }
        groups.add(group);
    }

    public List<BlueMeshRoomBean> getRooms() {
        return rooms;
    }

    public void addRoom(BlueMeshRoomBean room) {
        if (rooms == null) {
            rooms = new ArrayList<>();
        }
        rooms.add(room);
    }
}
