/*
 * Describes one device entry: a numeric area id, string ids and keys, a MAC string, two mesh
 * fields, a product id and a list of ProjectSigMeshDeviceGroup entries. Every field is public, and
 * each getter or setter reads or writes it with no checks or conversion, so the two ways of access
 * are interchangeable.
 */
package com.tuya.smart.home.sdk.bean;

import java.util.List;

public class ProjectSigMeshDeviceInfo {
    /**
     * A primitive long, so an entry that never sets it reads as 0 rather than null.
     */
    public long areaId;
    public String devId;
    public String devKey;
    /**
     * Each element carries only a localId. The list is null until set, and the setter keeps the
     * caller's list by reference rather than copying it.
     */
    public List<ProjectSigMeshDeviceGroup> groups;
    public String localKey;
    public String mac;
    public String meshCategory;
    public String meshId;
    /**
     * Kept as a String, like every other id here except areaId.
     */
    public String nodeId;
    public String productId;

    public long getAreaId() {
        return areaId;
    }

    public void setAreaId(long areaId) {
        this.areaId = areaId;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getDevKey() {
        return devKey;
    }

    public void setDevKey(String devKey) {
        this.devKey = devKey;
    }

    public List<ProjectSigMeshDeviceGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<ProjectSigMeshDeviceGroup> groups) {
        this.groups = groups;
    }

    public String getLocalKey() {
        return localKey;
    }

    public void setLocalKey(String localKey) {
        this.localKey = localKey;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMeshCategory() {
        return meshCategory;
    }

    public void setMeshCategory(String meshCategory) {
        this.meshCategory = meshCategory;
    }

    public String getMeshId() {
        return meshId;
    }

    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
