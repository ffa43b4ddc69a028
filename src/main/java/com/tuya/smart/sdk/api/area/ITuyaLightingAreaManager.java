/*
 * Read-only lookups of a lighting project's areas: all areas of a project, one area by id, and its
 * sub-areas, with an optional ordering flag.
 */
package com.tuya.smart.sdk.api.area;

import com.tuya.smart.home.sdk.bean.SimpleAreaBean;

import java.util.List;

/**
 * Reads the cached areas of lighting projects.
 */
public interface ITuyaLightingAreaManager {
    List<SimpleAreaBean> getProjectAllAreas(long projectId);

    SimpleAreaBean getCurrentAreaInfo(long areaId);

    List<SimpleAreaBean> getCurrentSubAreas(long areaId);

    List<SimpleAreaBean> getCurrentSubAreas(long areaId, boolean publicAreaFirst);
}
