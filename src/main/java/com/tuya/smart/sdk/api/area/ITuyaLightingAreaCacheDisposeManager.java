/*
 * Adds to the read-only lookups of ITuyaLightingAreaManager. It adds richer reads: a project's
 * whole area response, and AreaBean forms of an area, its parent and its sub-areas. It also adds
 * writes that mirror area changes: creating a child or parent area, renaming, deleting, and
 * replacing an area's single-list entry or its sub-area list.
 */
package com.tuya.smart.sdk.api.area;

import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.lighting.sdk.area.bean.AreaListInProjectResponse;
import com.tuya.smart.lighting.sdk.bean.AreaBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and updates the cached areas of lighting projects as the cloud answers change them.
 */
public interface ITuyaLightingAreaCacheDisposeManager extends ITuyaLightingAreaManager {
    AreaListInProjectResponse getAreaListInProjectResponse(long projectId);

    SimpleAreaBean getParentAreaInfo(long areaId);

    AreaBean getCurrentAreaBean(long areaId);

    AreaBean getParentAreaBean(long areaId);

    List<AreaBean> getSubAreaBeans(long areaId);

    /**
     * Unlike the other reads, this one takes no area or project id.
     */
    AreaBean getUnSubAreaBean();

    void createChildArea(long projectId, long parentAreaId, SimpleAreaBean area);

    /**
     * Keyed by the existing child's id, whereas createChildArea is keyed by the existing parent's
     * id.
     */
    void createParentArea(long projectId, long childAreaId, SimpleAreaBean area);

    void modifyArea(long projectId, long areaId, String name);

    void deleteArea(long projectId, long areaId);

    void setAreaSingleList(long areaId, SimpleAreaBean area);

    void setSubAreaBean(long areaId, ArrayList<AreaBean> areaBeans);
}
