package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.sdk.api.area.ITuyaLightingAreaManager;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class AreaCacheManager implements ITuyaLightingAreaManager {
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

    public static AreaCacheManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Keyed by project id. ConcurrentHashMap rejects null keys and values.
     */
    public ConcurrentHashMap<Long, List<SimpleAreaBean>> projectAreasCache = new ConcurrentHashMap<>();


    /**
     * Always returns null as written; callers must handle null.
     */
    public List<SimpleAreaBean> getProjectAllAreas(long projectId) {
        return null;
    }

    public SimpleAreaBean getCurrentAreaInfo(long projectId) {
        return null;
    }

    public List<SimpleAreaBean> getCurrentSubAres(long projectId) {
        return null;
    }
    public List<SimpleAreaBean> getCurrentSubAres(long projectId, boolean publicAreaFirst) {
        return null;
    }
}
