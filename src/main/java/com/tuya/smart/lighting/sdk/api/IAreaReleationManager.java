/*
 * Stores SimpleAreaBean nodes per home, one at a time or as a list. Lookups by area id return the
 * node, its children, its parent or its top area, and remove returns a boolean.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import java.util.List;

public interface IAreaReleationManager {
    void put(long homeId, long meshId, List<SimpleAreaBean> children);
    void put(long homeId, long meshId, SimpleAreaBean area);
    SimpleAreaBean get(long homeId, long areaId);
    List<SimpleAreaBean> getUnderLevelAreaList(long homeId, long parentAreaId);
    boolean remove(long homeId, long areaId);
    SimpleAreaBean getParentArea(long homeId, long areaId);
    SimpleAreaBean getTopArea(long homeId, long areaId);
}
