/*
 * Caches AreaBean objects by long id, with single and bulk put, lookup, list-all, remove and
 * clear.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.lighting.sdk.bean.AreaBean;
import java.util.List;

public interface ITuyaAreaCache {
    void put(long id, AreaBean area);
    /**
     * The bulk put takes no ids, so an implementation must read each id from the beans.
     */
    void put(List<AreaBean> areas);
    List<AreaBean> getAll();
    AreaBean get(long id);
    void remove(long id);
    void clear();
}
