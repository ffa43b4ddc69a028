/*
 * Declares the cache operations that attach devices, areas and groups to homes, areas and meshes,
 * plus lookups by id. Devices and meshes are keyed by String ids; homes, areas and groups are
 * keyed by long ids.
 */
package com.tuya.smart.home.sdk.api;

import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.sdk.bean.GroupBean;

/**
 * The home plugin's relations between homes, areas, devices, groups and meshes.
 */
public interface IHomeCacheManager {
    void addDevToHome(long homeId, String devId);

    void addDevToArea(String devId, long areaId);

    /**
     * Takes no area id, so it detaches the device from whichever area it is in.
     */
    void removeDevFromArea(String devId);

    long getAreaIdByDevId(String devId);

    void addAreaBeanToHome(long homeId, long areaId);

    /**
     * Takes the whole AreaBean, unlike the id-only additions.
     */
    void addAreaBeanToArea(long parentAreaId, AreaBean areaBean);

    AreaBean getAreaBeanByAreaId(long areaId);

    void addGroupToHome(long homeId, long groupId);

    void addGroupToMesh(String meshId, long groupId);

    GroupBean getGroupBean(long groupId);
}
