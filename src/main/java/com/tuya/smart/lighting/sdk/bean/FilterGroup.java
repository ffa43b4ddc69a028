/*
 * Collects the results of moving devices for one target group. The devices to add and to delete
 * are set by the caller, while four maps keyed by group id gather devices whose binding or removal
 * succeeded or failed. Every add method goes through the add helper, which creates a group's list
 * on first use. A separate list gathers the device ids moved to a new area. The maps and that list
 * start empty, while the group and device lists start null.
 */
package com.tuya.smart.lighting.sdk.bean;

import com.tuya.smart.sdk.bean.GroupBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One group that devices are moved into or out of, with the devices of the move and, per group id,
 * the devices whose binding or removal succeeded or failed.
 */
public class FilterGroup {
    public GroupBean canBeAddedGroup;
    public List<ComplexDeviceBean> devices;
    public List<ComplexDeviceBean> needDeleteDevices;
    /**
     * Maps start empty, not null, so callers can read them without null checks;
     * bindErrorDeviceBeans and both remove maps work the same way.
     */
    public Map<Long, List<ComplexDeviceBean>> bindSuccessDeviceBeans = new HashMap<>();
    public Map<Long, List<ComplexDeviceBean>> bindErrorDeviceBeans = new HashMap<>();
    public Map<Long, List<ComplexDeviceBean>> removeSuccessDeviceBeans = new HashMap<>();
    public Map<Long, List<ComplexDeviceBean>> removeErrorDeviceBeans = new HashMap<>();
    /**
     * Kept as ids only, unlike the maps, which hold full ComplexDeviceBean objects.
     */
    public List<String> transfer2NewAreaDevIds = new ArrayList<>();

    /**
     * Creates the group's list on first use, even when devices is null. For example, add(map, 7,
     * null) on an empty map leaves {7: []}, so the presence of a key does not mean any device was
     * recorded. Duplicate devices are appended again.
     */
    private static void add(Map<Long, List<ComplexDeviceBean>> map, long groupId, List<ComplexDeviceBean> devices) {
        List<ComplexDeviceBean> list = map.get(groupId);
        if (list == null) {
            list = new ArrayList<>();
            map.put(groupId, list);
        }
        if (devices != null) {
            list.addAll(devices);
        }
    }

    /**
     * Wraps one device in a new mutable list; a null device becomes a null element.
     */
    private static List<ComplexDeviceBean> one(ComplexDeviceBean device) {
        List<ComplexDeviceBean> list = new ArrayList<>();
        list.add(device);
        return list;
    }

    public GroupBean getCanBeAddedGroup() {
        return canBeAddedGroup;
    }

    public void setCanBeAddedGroup(GroupBean canBeAddedGroup) {
        this.canBeAddedGroup = canBeAddedGroup;
    }

    public List<ComplexDeviceBean> getDevices() {
        return devices;
    }

    public void setDevices(List<ComplexDeviceBean> devices) {
        this.devices = devices;
    }

    public List<ComplexDeviceBean> getNeedDeleteDevices() {
        return needDeleteDevices;
    }

    public void setNeedDeleteDevices(List<ComplexDeviceBean> needDeleteDevices) {
        this.needDeleteDevices = needDeleteDevices;
    }

    /**
     * Returns the live map, so changes through it alter this FilterGroup; the other three map
     * getters and getTransfer2NewAreaDevIds work the same way.
     */
    public Map<Long, List<ComplexDeviceBean>> getBindSuccessDeviceBeans() {
        return bindSuccessDeviceBeans;
    }

    public Map<Long, List<ComplexDeviceBean>> getBindErrorDeviceBeans() {
        return bindErrorDeviceBeans;
    }

    public Map<Long, List<ComplexDeviceBean>> getRemoveSuccessDeviceBeans() {
        return removeSuccessDeviceBeans;
    }

    public Map<Long, List<ComplexDeviceBean>> getRemoveErrorDeviceBeans() {
        return removeErrorDeviceBeans;
    }

    public List<String> getTransfer2NewAreaDevIds() {
        return transfer2NewAreaDevIds;
    }

    /**
     * Single-device form; the list overload below appends a whole list to the same group's entry.
     */
    public void addBindSucessDevice(long groupId, ComplexDeviceBean device) {
        add(bindSuccessDeviceBeans, groupId, one(device));
    }

    public void addBindSucessDevice(long groupId, List<ComplexDeviceBean> devices) {
        add(bindSuccessDeviceBeans, groupId, devices);
    }

    public void addBindErrorDevice(long groupId, ComplexDeviceBean device) {
        add(bindErrorDeviceBeans, groupId, one(device));
    }

    /**
     * Spelled Sucess, as in the bind methods; callers must use that spelling.
     */
    public void addRemoveSucessDevice(long groupId, ComplexDeviceBean device) {
        add(removeSuccessDeviceBeans, groupId, one(device));
    }

    public void addRemoveSucessDevices(long groupId, List<ComplexDeviceBean> devices) {
        add(removeSuccessDeviceBeans, groupId, devices);
    }

    public void addRemoveErrorDevice(long groupId, ComplexDeviceBean device) {
        add(removeErrorDeviceBeans, groupId, one(device));
    }

    /**
     * Ignores a null list, but appends ids already present again, so duplicates are kept.
     */
    public void addTransfer2NewAreaDevIds(List<String> devIds) {
        if (devIds != null) {
            transfer2NewAreaDevIds.addAll(devIds);
        }
    }
}
