/*
 * Adds four change lists to a group package: string lists for devices to add and to delete under
 * the ByCloud names, and FilterGroup lists to add and to delete under the ByLocal names. Each is
 * null until set, and each setter stores the list it is given rather than a copy. The inherited
 * package fields stay as GroupPackBean defines them.
 */
package com.tuya.smart.lighting.sdk.bean;

import java.util.List;

public class GroupPackBeanExt extends GroupPackBean {
    /**
     * Entries are plain strings; nothing here checks them against the package's joined groups.
     */
    public List<String> devicesForAddByCloud;
    public List<String> devicesForDeleteByCloud;
    public List<FilterGroup> filterGroupsForAddByLocal;
    public List<FilterGroup> filterGroupsForDeleteByLocal;

    public List<String> getDevicesForAddByCloud() {
        return devicesForAddByCloud;
    }

    public void setDevicesForAddByCloud(List<String> devicesForAddByCloud) {
        this.devicesForAddByCloud = devicesForAddByCloud;
    }

    public List<String> getDevicesForDeleteByCloud() {
        return devicesForDeleteByCloud;
    }

    public void setDevicesForDeleteByCloud(List<String> devicesForDeleteByCloud) {
        this.devicesForDeleteByCloud = devicesForDeleteByCloud;
    }

    public List<FilterGroup> getFilterGroupsForAddByLocal() {
        return filterGroupsForAddByLocal;
    }

    public void setFilterGroupsForAddByLocal(List<FilterGroup> filterGroupsForAddByLocal) {
        this.filterGroupsForAddByLocal = filterGroupsForAddByLocal;
    }

    public List<FilterGroup> getFilterGroupsForDeleteByLocal() {
        return filterGroupsForDeleteByLocal;
    }

    public void setFilterGroupsForDeleteByLocal(List<FilterGroup> filterGroupsForDeleteByLocal) {
        this.filterGroupsForDeleteByLocal = filterGroupsForDeleteByLocal;
    }
}
