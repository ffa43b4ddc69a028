/*
 * Keeps an in-memory cache of lighting areas: per project a tree of SimpleAreaBean lists, an index
 * into that tree by area id, and separately AreaBean objects by id with their sub-area lists by
 * parent id. The create, modify, delete and setAreaSingleList methods keep each tree list and
 * areaInfos pointing at the same objects through siblings, putTree, removeById and holders. The
 * AreaBean maps are filled only by setSubAreaBean, while modifyArea and deleteArea update both
 * kinds of data.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.lighting.sdk.area.bean.AreaListInProjectResponse;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.sdk.api.area.ITuyaLightingAreaCacheDisposeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The area cache that the home plugin hands out: each project's area tree, each area's info by
 * id, and the area beans with their sub-areas.
 */
public final class AreaCacheManager implements ITuyaLightingAreaCacheDisposeManager {
    /**
     * Holder idiom: INSTANCE is built when SingletonHolder is first used, and class initialisation
     * makes that thread-safe.
     */
    public static class SingletonHolder {
        public static final AreaCacheManager INSTANCE = new AreaCacheManager();

        public static AreaCacheManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * The first call loads SingletonHolder, which builds the single instance.
     */
    public static AreaCacheManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Keyed by project id: the project's top-level areas, each holding its sub-areas.
     * ConcurrentHashMap rejects null keys and values.
     */
    public ConcurrentHashMap<Long, List<SimpleAreaBean>> projectAreasCache = new ConcurrentHashMap<>();

    /**
     * Indexes every area that putTree placed, at any depth, so an edit made through one of these
     * objects also shows in the tree.
     */
    public final ConcurrentHashMap<Long, SimpleAreaBean> areaInfos = new ConcurrentHashMap<>();

    public final ConcurrentHashMap<Long, AreaBean> areaBeans = new ConcurrentHashMap<>();

    /**
     * Keyed by parent area id; each value is a copy of the list passed to setSubAreaBean.
     */
    public final ConcurrentHashMap<Long, List<AreaBean>> subAreaBeans = new ConcurrentHashMap<>();

    private List<SimpleAreaBean> projectAreas(long projectId) {
        List<SimpleAreaBean> areas = projectAreasCache.get(projectId);
        if (areas == null) {
            // A CopyOnWriteArrayList iterates over a snapshot, so removing from it inside a
            // for-each loop cannot throw.
            areas = new CopyOnWriteArrayList<>();
            projectAreasCache.put(projectId, areas);
        }
        return areas;
    }

    /**
     * The list that holds the area: its parent's sub-areas, or the project's top level.
     */
    private List<SimpleAreaBean> siblings(long projectId, long parentAreaId) {
        SimpleAreaBean parent = areaInfos.get(parentAreaId);
        if (parentAreaId == 0 || parent == null) {
            return projectAreas(projectId);
        }
        if (parent.getAreas() == null) {
            parent.setAreas(new ArrayList<SimpleAreaBean>());
        }
        return parent.getAreas();
    }

    /**
     * Recurses through the sub-areas and replaces any entry with the same id.
     */
    private void putTree(SimpleAreaBean area) {
        areaInfos.put(area.getAreaId(), area);
        if (area.getAreas() != null) {
            for (SimpleAreaBean child : area.getAreas()) {
                putTree(child);
            }
        }
    }

    /**
     * Only the first area with a matching id is removed, and returning at once keeps the loop from
     * iterating on after the change to an ArrayList.
     */
    private static void removeById(List<SimpleAreaBean> list, long areaId) {
        for (SimpleAreaBean area : list) {
            if (area.getAreaId() == areaId) {
                list.remove(area);
                return;
            }
        }
    }

    @Override
    public List<SimpleAreaBean> getProjectAllAreas(long projectId) {
        // This is null for a project that no mutation or load has touched.
        return projectAreasCache.get(projectId);
    }

    @Override
    public AreaListInProjectResponse getAreaListInProjectResponse(long projectId) {
        AreaListInProjectResponse response = new AreaListInProjectResponse();
        response.setList(getProjectAllAreas(projectId));
        return response;
    }

    @Override
    public SimpleAreaBean getCurrentAreaInfo(long areaId) {
        return areaInfos.get(areaId);
    }

    @Override
    public List<SimpleAreaBean> getCurrentSubAreas(long areaId) {
        SimpleAreaBean area = areaInfos.get(areaId);
        // Unknown areas and areas without sub-areas both yield a new empty list.
        return area == null || area.getAreas() == null ? new ArrayList<SimpleAreaBean>() : area.getAreas();
    }

    @Override
    public List<SimpleAreaBean> getCurrentSubAreas(long areaId, boolean publicAreaFirst) {
        // publicAreaFirst has no effect, so the result matches the one-argument call.
        return getCurrentSubAreas(areaId);
    }

    @Override
    public SimpleAreaBean getParentAreaInfo(long areaId) {
        SimpleAreaBean area = areaInfos.get(areaId);
        // A top-level area has parent 0, so the result is null unless id 0 was indexed.
        return area == null ? null : areaInfos.get(area.getParentAreaId());
    }

    @Override
    public AreaBean getCurrentAreaBean(long areaId) {
        return areaBeans.get(areaId);
    }

    @Override
    public AreaBean getParentAreaBean(long areaId) {
        AreaBean area = areaBeans.get(areaId);
        return area == null ? null : areaBeans.get(area.getParentAreaId());
    }

    @Override
    public List<AreaBean> getSubAreaBeans(long areaId) {
        return subAreaBeans.get(areaId);
    }

    /**
     * The bean of the project root (area id 0), which holds the devices in no area.
     */
    @Override
    public AreaBean getUnSubAreaBean() {
        return areaBeans.get(0L);
    }

    @Override
    public void createChildArea(long projectId, long parentAreaId, SimpleAreaBean area) {
        if (area == null) {
            return;
        }
        // The parent is set from the argument, and putTree also indexes any sub-areas the new area
        // already carries.
        area.setParentAreaId(parentAreaId);
        siblings(projectId, parentAreaId).add(area);
        putTree(area);
    }

    /**
     * Puts the new area where the child stood and the child under it.
     */
    @Override
    public void createParentArea(long projectId, long childAreaId, SimpleAreaBean area) {
        if (area == null) {
            return;
        }
        SimpleAreaBean child = areaInfos.get(childAreaId);
        // Example: child 7 sits at the top level and the new area is 9. Area 7 is removed from the
        // top list and reparented to 9, area 9 takes parent 0 with sub-areas [7], and area 9 joins
        // the top list. An unknown child leaves area 9 at the top level with no sub-areas.
        long oldParentId = child == null ? 0 : child.getParentAreaId();
        List<SimpleAreaBean> list = siblings(projectId, oldParentId);
        ArrayList<SimpleAreaBean> children = new ArrayList<>();
        if (child != null) {
            removeById(list, childAreaId);
            child.setParentAreaId(area.getAreaId());
            children.add(child);
        }
        area.setParentAreaId(oldParentId);
        // Any sub-areas the new area carried are replaced by the moved child.
        area.setAreas(children);
        list.add(area);
        putTree(area);
    }

    @Override
    public void modifyArea(long projectId, long areaId, String name) {
        SimpleAreaBean area = areaInfos.get(areaId);
        if (area != null) {
            area.setName(name);
        }
        AreaBean bean = areaBeans.get(areaId);
        if (bean != null) {
            bean.setName(name);
        }
    }

    @Override
    public void deleteArea(long projectId, long areaId) {
        SimpleAreaBean area = areaInfos.remove(areaId);
        if (area != null) {
            // The area is taken out of whichever list siblings picks for its recorded parent.
            removeById(siblings(projectId, area.getParentAreaId()), areaId);
        }
        AreaBean bean = areaBeans.remove(areaId);
        // The bean leaves its parent's sub-area list, matched by equals, and the deleted area's
        // own sub-area list is then dropped.
        if (bean != null && subAreaBeans.get(bean.getParentAreaId()) != null) {
            subAreaBeans.get(bean.getParentAreaId()).remove(bean);
        }
        subAreaBeans.remove(areaId);
    }

    /**
     * The new info takes the old one's place in the project's tree too, so that the tree and the
     * infos by id hold the same objects.
     */
    @Override
    public void setAreaSingleList(long areaId, SimpleAreaBean area) {
        if (area == null) {
            return;
        }
        SimpleAreaBean old = areaInfos.get(areaId);
        // The new info inherits the old sub-areas only when it brings none of its own.
        if (old != null && area.getAreas() == null) {
            area.setAreas(old.getAreas());
        }
        if (old != null) {
            for (List<SimpleAreaBean> list : holders(old)) {
                // holders returns only lists that contain old, so indexOf is never -1, and set
                // keeps the area at its position.
                list.set(list.indexOf(old), area);
            }
        }
        putTree(area);
    }

    /**
     * The lists of the tree that hold this very object: its parent's sub-areas or a project's top level.
     */
    private List<List<SimpleAreaBean>> holders(SimpleAreaBean area) {
        List<List<SimpleAreaBean>> lists = new ArrayList<>();
        SimpleAreaBean parent = areaInfos.get(area.getParentAreaId());
        // The parent's list and every project's top level are searched, since the area could sit
        // in either.
        if (parent != null && parent.getAreas() != null && parent.getAreas().contains(area)) {
            lists.add(parent.getAreas());
        }
        for (List<SimpleAreaBean> top : projectAreasCache.values()) {
            if (top.contains(area)) {
                lists.add(top);
            }
        }
        return lists;
    }

    @Override
    public void setSubAreaBean(long areaId, ArrayList<AreaBean> beans) {
        if (beans == null) {
            return;
        }
        // Copying means later changes to the caller's list do not alter the cache.
        subAreaBeans.put(areaId, new ArrayList<>(beans));
        for (AreaBean bean : beans) {
            // When two beans share an id, the later one wins.
            areaBeans.put(bean.getAreaId(), bean);
        }
    }
}
