/*
 * Exposes the fields of one cached mesh entry, found by mesh id in the device cache that the
 * plugin service provides. The constructor tries the lookup once. Each getter goes through
 * getBlueMeshBeanFromCacheObj, which repeats the lookup while nothing has been found. When there
 * is no entry, getters return null, false or 0L.
 */
package com.tuya.sdk.device.bean.cache;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.api.IDeviceCache;
import com.tuya.smart.sdk.bean.BlueMeshBean;
import com.tuya.smart.sdk.bean.cache.CacheObj;

public class BlueMeshCacheBean {

    /**
     * Key passed to the cache lookup. getMeshId and getKey do not return this field: they return
     * the cached bean's own meshId, or null when there is no entry.
     */
    public final String meshId;
    /**
     * Holds null until a lookup succeeds. Once it is non-null it is kept and never looked up again
     * by this class.
     */
    public CacheObj<BlueMeshBean> cacheObj;

    public BlueMeshCacheBean(String meshId) {
        this.meshId = meshId;
        this.cacheObj = getCacheObj();
    }

    /**
     * Returns null when the plugin service or its cache manager is absent. Otherwise it returns
     * whatever the cache gives for this type and meshId, which may also be null.
     */
    private CacheObj<BlueMeshBean> getCacheObj() {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (plugin != null) {
            IDeviceCache deviceCache = plugin.getDeviceCacheManager();
            if (deviceCache != null) {
                return deviceCache.get(BlueMeshBean.class, meshId);
            }
        }
        return null;
    }

    /**
     * Retrying while cacheObj is null lets an entry that was cached after construction be found on
     * a later getter call. A CacheObj whose content is null still yields null.
     */
    private BlueMeshBean getBlueMeshBeanFromCacheObj() {
        if (cacheObj == null) {
            cacheObj = getCacheObj();
        }

        if (cacheObj != null) {
            return cacheObj.content;
        }
        return null;
    }

    public String getLocalKey() {
        BlueMeshBean blueMeshBean = getBlueMeshBeanFromCacheObj();
        if (blueMeshBean != null) {
            return blueMeshBean.getLocalKey();
        }
        return null;
    }

    public String getMeshId() {
        BlueMeshBean blueMeshBean = getBlueMeshBeanFromCacheObj();
        if (blueMeshBean != null) {
            return blueMeshBean.getMeshId();
        }
        return null;
    }

    public String getName() {
        BlueMeshBean blueMeshBean = getBlueMeshBeanFromCacheObj();
        if (blueMeshBean != null) {
            return blueMeshBean.getName();
        }
        return null;
    }

    public String getPv() {
        BlueMeshBean blueMeshBean = getBlueMeshBeanFromCacheObj();
        if (blueMeshBean != null) {
            return blueMeshBean.getPv();
        }
        return null;
    }

    public boolean isShare() {
        BlueMeshBean blueMeshBean = getBlueMeshBeanFromCacheObj();
        if (blueMeshBean != null) {
            return blueMeshBean.isShare();
        }
        return false;
    }

    public String getCode() {
        BlueMeshBean blueMeshBean = getBlueMeshBeanFromCacheObj();
        if (blueMeshBean != null) {
            return blueMeshBean.getCode();
        }
        return null;
    }

    public String getPassword() {
        BlueMeshBean blueMeshBean = getBlueMeshBeanFromCacheObj();
        if (blueMeshBean != null) {
            return blueMeshBean.getPassword();
        }
        return null;
    }

    public long getResptime() {
        BlueMeshBean blueMeshBean = getBlueMeshBeanFromCacheObj();
        if (blueMeshBean != null) {
            return blueMeshBean.getResptime();
        }
        return 0L;
    }


    /**
     * Gives the same value as getMeshId, typed as Object.
     */
    public Object getKey() {
        BlueMeshBean blueMeshBean = getBlueMeshBeanFromCacheObj();
        if (blueMeshBean != null) {
            return blueMeshBean.getMeshId();
        }
        return null;
    }

    public boolean isTempShare() {
        BlueMeshBean blueMeshBean = getBlueMeshBeanFromCacheObj();
        if (blueMeshBean != null) {
            return blueMeshBean.isTempShare();
        }
        return false;
    }

    public long getStartTime() {
        BlueMeshBean blueMeshBean = getBlueMeshBeanFromCacheObj();
        if (blueMeshBean != null) {
            return blueMeshBean.getStartTime();
        }
        return 0L;
    }

    public long getEndTime() {
        BlueMeshBean blueMeshBean = getBlueMeshBeanFromCacheObj();
        if (blueMeshBean != null) {
            return blueMeshBean.getEndTime();
        }
        return 0L;
    }
}
