/*
 * Keeps one shared, insertion-ordered map from area id to AreaBean, reached through getInstance. A
 * list put flattens the tree by walking each bean's nested areas. get rebuilds one level of the
 * tree by scanning for beans whose parent id matches. remove drops an area and its direct children
 * only, so grandchildren stay cached with a parent id that no longer has an entry.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.api.ITuyaAreaCache;
import com.tuya.smart.lighting.sdk.bean.AreaBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AreaCache implements ITuyaAreaCache {
    public static volatile AreaCache instance;
    public static final String TAG = "TuyaAreaCache";

    public AreaCache() {
    }

    /**
     * Double-checked locking: the volatile field lets the first, unlocked read see a fully built
     * instance, and the second check inside the lock stops two threads that both saw null from
     * each creating one.
     */
    public static AreaCache getInstance() {
        if (instance == null) {
            synchronized (AreaCache.class) {
                if (instance == null) {
                    instance = new AreaCache();
                }
            }
        }

        return instance;
    }

    /**
     * 区域id -> 区域
     */
    public final Map<Long, AreaBean> areaMap = new LinkedHashMap<>();

    /**
     * A null area is ignored, so an existing entry for the id is kept rather than overwritten.
     */
    public void put(long id, AreaBean area) {
        if (area == null) {
            return;
        }

        areaMap.put(id, area);
    }

    // 批量存入，并递归存入下级区域
    public void put(List<AreaBean> areas) {
        if (areas == null) {
            return;
        }

        for (AreaBean area : areas) {
            areaMap.put(area.getAreaId(), area);
            // Recursion is depth first, so a parent is stored before its descendants; a later bean
            // with the same id overwrites the earlier one but keeps the earlier position in the
            // LinkedHashMap.
            if (area.getAreas() != null && area.getAreas().size() > 0) {
                List<AreaBean> childArea = area.getAreas();
                put(childArea);
            }
        }
    }

    /**
     * Returns a new list in insertion order, so changing the list does not touch the map, though
     * the beans themselves are shared with it.
     */
    public List<AreaBean> getAll() {
        List<AreaBean> all = new ArrayList<>();
        all.addAll(areaMap.values());
        return all;
    }

    // 单个获取，并填充其直接下级区域
    public AreaBean get(long id) {
        AreaBean area = areaMap.get(id);
        if (area == null) {
            return null;
        }

        // Scans every entry, so the cost grows with the whole cache, and the bean's areas list is
        // replaced on each call; with areas 1, 2 (parent 1) and 3 (parent 2), get(1) sets areas to
        // [2] only.
        List<AreaBean> childList = new ArrayList<>();
        for (Map.Entry<Long, AreaBean> entry : areaMap.entrySet()) {
            if (entry.getValue().getParentAreaId() == id) {
                childList.add(entry.getValue());
            }
        }
        area.setAreas(childList);
        return area;
    }

    /**
     * 移除区域及其直接下级区域
     */
    public void remove(long id) {
        areaMap.remove(id);
        // Iterator.remove is used because removing through areaMap while looping over its entry
        // set would throw ConcurrentModificationException.
        Iterator<Map.Entry<Long, AreaBean>> it = areaMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, AreaBean> entry = it.next();
            if (entry.getValue().getParentAreaId() == id) {
                it.remove();
            }
        }
    }

    @Override
    public void clear() {
        areaMap.clear();
    }
}
