/*
 * Caches area trees per home: each home id maps to a flat, insertion-ordered table of
 * SimpleAreaBean keyed by area id, and each bean's parent id is set while the tree is flattened.
 * The list form of put replaces a home's table and the single-bean form adds to an existing one,
 * so the list form must run first for a home. Reads rebuild structure from the parent ids: get and
 * getUnderLevelAreaList recurse downward, getParentArea steps up one level and getTopArea walks up
 * to the root. All state sits in one singleton's HashMap.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.lighting.sdk.api.IAreaReleationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AreaRelationManager implements IAreaReleationManager {
    public static volatile AreaRelationManager instance;
    public final static String TAG = "TuyaAreaRelationManager";

    public AreaRelationManager() {
    }

    /**
     * Same double-checked locking as AreaCache; the volatile field makes the unlocked read see a
     * fully constructed object.
     */
    public static AreaRelationManager getInstance() {
        if (instance == null) {
            synchronized (AreaRelationManager.class) {
                if (instance == null) {
                    instance = new AreaRelationManager();
                }
            }
        }

        return instance;
    }

    /**
     * 按 homeId 分别缓存：
     * homeId -> {
     * 区域id -> 区域
     * }
     */
    public final HashMap<Long, LinkedHashMap<Long, SimpleAreaBean>> homeAreaMap = new HashMap<>();

    /**
     * Walks parent ids up to an area whose parent id is 0 or not in the map; a loop in the parent
     * ids would recurse without end.
     */
    private SimpleAreaBean findTopArea(HashMap<Long, SimpleAreaBean> map, long areaId) {
        SimpleAreaBean bean = map.get(areaId);
        if (bean == null) {
            return null;
        }

        // The walk stops at a parent id of 0 or one that is not cached; with area 5 under 3 under
        // 1, and 1 under the mesh id that has no entry, the call returns area 1.
        if (bean.getParentAreaId() != 0 && map.containsKey(bean.getParentAreaId())) {
            return findTopArea(map, bean.getParentAreaId());
        }

        return bean;
    }

    /**
     * 递归存入子区域，并记录其父区域 id
     */
    private void putChildAreas(LinkedHashMap<Long, SimpleAreaBean> map, long parentAreaId, List<SimpleAreaBean> children) {
        // Null or empty children end the recursion, and null entries inside the list are skipped.
        if (children == null || children.size() <= 0) {
            return;
        }

        for (SimpleAreaBean area : children) {
            if (area == null) {
                continue;
            }
            // Overwrites whatever parent id the bean carried, so parent ids follow position in the
            // passed tree and top-level entries get the given meshId.
            area.setParentAreaId(parentAreaId);
            map.put(area.getAreaId(), area);
            if (area.getAreas() != null && area.getAreas().size() > 0) {
                this.putChildAreas(map, area.getAreaId(), area.getAreas());
            }
        }
    }

    public void put(long homeId, long meshId, List<SimpleAreaBean> children) {

        // The old table is dropped and a new one is built, so areas missing from children vanish
        // for this home.
        if (homeAreaMap.get(homeId) != null) {
            // 如果已经有值，先清空
            homeAreaMap.remove(homeId);
        }
        // 更新区域树的数据
        LinkedHashMap<Long, SimpleAreaBean> map = new LinkedHashMap<Long, SimpleAreaBean>();
        // Top-level areas get meshId as their parent id, which getUnderLevelAreaList(homeId,
        // meshId) later matches to list them.
        putChildAreas(map, meshId, children);
        homeAreaMap.put(homeId, map);
    }

    /**
     * 在已缓存的 home 中新增一个区域（含其子区域）
     */
    public void put(long homeId, long meshId, SimpleAreaBean area) {
        // Unlike the list overload, this does not create a home table; for an uncached home it
        // logs an error and drops the area.
        LinkedHashMap<Long, SimpleAreaBean> map = homeAreaMap.get(homeId);
        if (map == null) {
            L.e(TAG, "homeId not exist in cache");
            return;
        }

        if (area == null) {
            L.e(TAG, "SimpleAreaBean is null");
            return;
        }
        // 存入区域表map
        map.put(area.getAreaId(), area);
        // 设置父区域 id，再存入子区域
        area.setParentAreaId(meshId);
        // Descendants are added through putChildAreas, which sets each child's parent id to its
        // own parent's area id.
        if (area.getAreas() != null && area.getAreas().size() > 0) {
            this.putChildAreas(map, area.getAreaId(), area.getAreas());
        }
    }

    /**
     * 根据 homeId + 区域id 获取区域，并填充其下级区域
     */
    public SimpleAreaBean get(long homeId, long areaId) {
        LinkedHashMap<Long, SimpleAreaBean> map = homeAreaMap.get(homeId);
        if (map == null) return null;
        // 根据区域id拿到区域信息
        SimpleAreaBean areaBean = map.get(areaId);
        if (areaBean == null) return null;

        // Fills the whole subtree, not just direct children, since getUnderLevelAreaList recurses;
        // the cast holds because that method builds an ArrayList.
        areaBean.setAreas((ArrayList) this.getUnderLevelAreaList(homeId, areaId));
        return areaBean;
    }

    /**
     * 递归获取指定父区域下的区域列表，并生成树形结构
     */
    public List<SimpleAreaBean> getUnderLevelAreaList(long homeId, long parentAreaId) {
        LinkedHashMap<Long, SimpleAreaBean> map = homeAreaMap.get(homeId);
        if (map == null) return null;

        // Each level is a full scan, and each matching bean's areas list is replaced by its
        // rebuilt children; with A (parent mesh) and B (parent A), calling with the mesh id
        // returns [A], where A.areas is [B] and B.areas is empty.
        List<SimpleAreaBean> children = new ArrayList<SimpleAreaBean>();
        SimpleAreaBean areaBean;
        for (Map.Entry<Long, SimpleAreaBean> entry: map.entrySet()) {
            areaBean = entry.getValue();
            // 如果当前区域的上级为要找的区域
            if (areaBean.getParentAreaId() == parentAreaId) {
                entry.getValue().setAreas((ArrayList) this.getUnderLevelAreaList(homeId, areaBean.getAreaId()));
                children.add(entry.getValue());
            }
        }
        return children;
    }

    /**
     * 移除区域及其直接下级区域
     * homeId 不在缓存中时返回 false
     */
    public boolean remove(long homeId, long areaId) {
        // Only direct children are removed; grandchildren stay, with a parent id that has no
        // entry, so getTopArea stops at them.
        LinkedHashMap<Long, SimpleAreaBean> map = homeAreaMap.get(homeId);
        if (map == null) return false;

        map.remove(areaId);
        // 移除直接下级区域
        Iterator<Map.Entry<Long, SimpleAreaBean>> n = map.entrySet().iterator();
        while (n.hasNext()) {
            Map.Entry<Long, SimpleAreaBean> entry = n.next();
            if (entry.getValue().getParentAreaId() == areaId) {
                n.remove();
            }
        }
        return true;
    }

    /**
     * 给定一个areaId，获取缓存中该区域的父区域信息
     */
    public SimpleAreaBean getParentArea(long homeId, long areaId) {
        HashMap<Long, SimpleAreaBean> map = homeAreaMap.get(homeId);
        if (map == null) return null;

        SimpleAreaBean bean = map.get(areaId);
        if (bean == null) {
            return null;
        }

        // Returns null unless an area is cached under the parent id, as for a top-level area whose
        // parent is the mesh id.
        return map.get(bean.getParentAreaId());
    }

    /**
     * 给定一个 areaId，获取缓存中该区域对应的一级区域信息，即顶层区域信息
     */
    public SimpleAreaBean getTopArea(long homeId, long areaId) {
        HashMap<Long, SimpleAreaBean> map = homeAreaMap.get(homeId);
        if (map == null) return null;

        // findTopArea returns the area itself when it is already top-level, and null when the id
        // is not cached.
        return findTopArea(map, areaId);
    }
}
