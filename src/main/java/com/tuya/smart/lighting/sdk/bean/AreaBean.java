/*
 * Describes one area and its subtree as public fields, each with a plain getter and setter. It
 * holds ids, name, level, type, a dps string, child areas, groups, category info, client counts
 * and two int statuses. No setter validates or copies its value, and getters return stored lists
 * themselves, so changes through a returned list alter this bean.
 */
package com.tuya.smart.lighting.sdk.bean;

import com.tuya.smart.home.sdk.bean.AreaDeviceSummaryBean;
import com.tuya.smart.lighting.sdk.enums.AreaType;
import com.tuya.smart.sdk.bean.GroupBean;
import java.util.List;

public class AreaBean {
    /**
     * An area's identifying fields are its areaId, plus parentAreaId to link it upward.
     */
    public long areaId;
    public long parentAreaId;
    public String name;
    public int level;
    /**
     * The int type and areaType are separate fields; setting one does not update the other.
     */
    public int type;
    public AreaType areaType;
    /**
     * Kept as a raw JSON string; StandardDpsHelper builds and reads strings of the form
     * {"code":value}.
     */
    public String dps;
    /**
     * Child areas are themselves AreaBeans, so an area can nest to any depth; this field may be
     * null when no children are set.
     */
    public List<AreaBean> areas;
    /**
     * Spelled areaGoups, and the getter and setter use the same spelling, so keep it when mapping
     * by name.
     */
    public List<GroupBean> areaGoups;
    public List<AreaDeviceSummaryBean.CategoryInfo> categoryInfos;
    /**
     * The three client counts are independent ints; nothing here keeps them consistent with each
     * other.
     */
    public int clientCount;
    public int errorClientCount;
    public int lightingClientCount;
    /**
     * Both statuses are plain ints with no range check; the setting callbacks report these kinds
     * of values by area id as int status.
     */
    public int collectionStatus;
    public int quickSwitchStatus;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public AreaType getAreaType() {
        return areaType;
    }

    public void setAreaType(AreaType areaType) {
        this.areaType = areaType;
    }

    public String getDps() {
        return dps;
    }

    public void setDps(String dps) {
        this.dps = dps;
    }

    public List<AreaBean> getAreas() {
        return areas;
    }

    public void setAreas(List<AreaBean> areas) {
        this.areas = areas;
    }

    public List<GroupBean> getAreaGoups() {
        return areaGoups;
    }

    public void setAreaGoups(List<GroupBean> areaGoups) {
        this.areaGoups = areaGoups;
    }

    public List<AreaDeviceSummaryBean.CategoryInfo> getCategoryInfos() {
        return categoryInfos;
    }

    public void setCategoryInfos(List<AreaDeviceSummaryBean.CategoryInfo> categoryInfos) {
        this.categoryInfos = categoryInfos;
    }

    public int getClientCount() {
        return clientCount;
    }

    public void setClientCount(int clientCount) {
        this.clientCount = clientCount;
    }

    public int getErrorClientCount() {
        return errorClientCount;
    }

    public void setErrorClientCount(int errorClientCount) {
        this.errorClientCount = errorClientCount;
    }

    public int getLightingClientCount() {
        return lightingClientCount;
    }

    public void setLightingClientCount(int lightingClientCount) {
        this.lightingClientCount = lightingClientCount;
    }

    public int getCollectionStatus() {
        return collectionStatus;
    }

    public void setCollectionStatus(int collectionStatus) {
        this.collectionStatus = collectionStatus;
    }

    public int getQuickSwitchStatus() {
        return quickSwitchStatus;
    }

    public void setQuickSwitchStatus(int quickSwitchStatus) {
        this.quickSwitchStatus = quickSwitchStatus;
    }
}
