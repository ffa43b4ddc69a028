/*
 * Reads SIG mesh fields for an id that also serves as the mesh id of the parent class. Inherited
 * getters therefore read the BlueMeshBean entry under that id, while getMeshkey and getMeshKey
 * read the SigMeshBean entry. Lookups and retries work the same way as in the parent.
 */
package com.tuya.sdk.device.bean.cache;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.api.IDeviceCache;
import com.tuya.smart.sdk.bean.SigMeshBean;
import com.tuya.smart.sdk.bean.cache.CacheObj;

public class SigMeshCacheBean extends BlueMeshCacheBean {

    public final String groupId;
    /**
     * Hides the parent's cacheObj. Inherited getters keep using the parent's field, which holds
     * the BlueMeshBean entry.
     */
    public CacheObj<SigMeshBean> cacheObj;

    public SigMeshCacheBean(String groupId) {
        // The parent constructor runs its BlueMeshBean lookup before groupId is assigned here.
        // That lookup reads the parent's own meshId, which gets the same value.
        super(groupId);
        this.groupId = groupId;
        this.cacheObj = getCacheObj();
    }

    /**
     * Private, so it does not override the parent's getCacheObj. Each class looks up its own bean
     * type.
     */
    private CacheObj<SigMeshBean> getCacheObj() {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (plugin != null) {
            IDeviceCache deviceCache = plugin.getDeviceCacheManager();
            if (deviceCache != null) {
                return deviceCache.get(SigMeshBean.class, groupId);
            }
        }
        return null;
    }

    private SigMeshBean getSigMeshBeanFromCacheObj() {
        if (cacheObj == null) {
            cacheObj = getCacheObj();
        }

        if (cacheObj != null) {
            return cacheObj.content;
        }
        return null;
    }

    public String getMeshkey() {
        SigMeshBean sigMeshBean = getSigMeshBeanFromCacheObj();
        if (sigMeshBean != null) {
            return sigMeshBean.getMeshkey();
        }
        return null;
    }

    public String getMeshKey() {
        SigMeshBean sigMeshBean = getSigMeshBeanFromCacheObj();
        if (sigMeshBean != null) {
            return sigMeshBean.getMeshKey();
        }
        return null;
    }

    public String getAppkey() {
        return getMeshkey();
    }

    /**
     * Returns the name from the inherited BlueMeshBean entry, not a field of the SigMeshBean.
     */
    public String getNetWorkkey() {
        return getName();
    }
}
