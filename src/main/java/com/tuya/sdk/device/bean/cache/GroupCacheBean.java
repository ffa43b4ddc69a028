/*
 * Exposes the fields of one cached group entry, found by the groupId string, and resolves the
 * group's member device ids through a relation stored in the same cache. Both the IDeviceCache
 * handle and the CacheObj are fetched at construction and fetched again on use while they are
 * still null; once found, each is kept. Field getters read through getGroupRespBeanFromCacheObj
 * and return null, false, 0, 0L or -1 when the group is absent. getDevIds takes the numeric id
 * from the cached group, not the groupId string, as the relation key, and getDeviceBeans wraps
 * each of those ids in a DeviceCacheBean.
 */
package com.tuya.sdk.device.bean.cache;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.device.bean.GroupRespBean;
import com.tuya.smart.sdk.api.IDeviceCache;
import com.tuya.smart.sdk.bean.cache.CacheObj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class GroupCacheBean {

    /**
     * String key for the group lookup. It is separate from the numeric id that getId reads from
     * the cached entry and that getDevIds uses as the relation key.
     */
    public final String groupId;
    public CacheObj<GroupRespBean> cacheObj;
    /**
     * Shared by getCacheObj and getDevIds. It is null when the plugin service or its cache manager
     * was unavailable, and is looked up again by either method while it stays null.
     */
    public IDeviceCache cache;

    public GroupCacheBean(String groupId) {
        this.groupId = groupId;

        this.cache = getDeviceCache();
        this.cacheObj = getCacheObj();
    }

    private IDeviceCache getDeviceCache() {
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (plugin != null) {
            return plugin.getDeviceCacheManager();
        }
        return null;
    }

    /**
     * Fills in cache first if it is still null, so this also works when the constructor could not
     * get a handle.
     */
    private CacheObj<GroupRespBean> getCacheObj() {
        if (cache == null) {
            cache = getDeviceCache();
        }

        if (cache != null) {
            return cache.get(GroupRespBean.class, groupId);
        }
        return null;
    }

    /**
     * Repeats the group lookup only while cacheObj is null, so a group cached after construction
     * is found later.
     */
    private GroupRespBean getGroupRespBeanFromCacheObj() {
        if (cacheObj == null) {
            cacheObj = getCacheObj();
        }

        if (cacheObj != null) {
            return cacheObj.content;
        }
        return null;
    }

    public boolean isStandard() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.isStandard();
        }
        return false;
    }

    public Map<String, String> getDpName() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.getDpName();
        }
        return null;
    }

    public Map<String, Object> getDps() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.getDps();
        }
        return null;
    }

    public String getPv() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.getPv();
        }
        return null;
    }

    public String getLocalKey() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.getLocalKey();
        }
        return null;
    }

    /**
     * Returns -1 when there is no entry, whereas the count and order getters return 0.
     */
    public int getType() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.getType();
        }
        return -1;
    }

    public Map<String, Object> getDpCodes() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.getDpCodes();
        }
        return null;
    }

    public int getDeviceNum() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.getDeviceNum();
        }
        return 0;
    }

    public boolean isShare() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.isShare();
        }
        return false;
    }

    public long getId() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.getId();
        }
        return 0L;
    }

    public String getName() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.getName();
        }
        return null;
    }

    public String getProductId() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.getProductId();
        }
        return null;
    }

    public String getIconUrl() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.getIconUrl();
        }
        return null;
    }

    public long getTime() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.getTime();
        }
        return 0L;
    }

    /**
     * When no group is cached, getId returns 0L, which passes the negative check, so the relation
     * is still looked up with key "0". For example, a cached id of 42 queries the relation under
     * "42".
     */
    public List<String> getDevIds() {
        long groupId = getId();
        // Only a negative id stops the lookup here.
        if (groupId < 0) {
            return null;
        }

        if (cache == null) {
            cache = getDeviceCache();
        }

        if (cache != null) {
            // device ids stored in the cache as a relation of this group
            CacheObj relation = cache.getRelation(GroupRespBean.class, String.valueOf(groupId), DeviceRespBean.class);
            if (relation != null && relation.content != null) {
                // The unchecked cast requires content to be a Collection, otherwise a
                // ClassCastException is thrown. The elements are assumed to be Strings. A new
                // ArrayList is built, so changes the caller makes to the result do not reach the
                // cached collection.
                return new ArrayList<>((Collection<String>) relation.content);
            }
        }
        return null;
    }

    public boolean getIsOnline() {
        return false;
    }

    /**
     * Never returns null. If there are no device ids, the result is an empty list. Ids keep the
     * order of getDevIds, and a duplicate id produces a duplicate entry.
     */
    public List<DeviceCacheBean> getDeviceBeans() {
        List<DeviceCacheBean> resultList = new ArrayList<>();

        List<String> devIds = getDevIds();

        if (devIds != null) {
            for (String devId : devIds) {
                DeviceCacheBean deviceCacheBean = new DeviceCacheBean(devId);
                resultList.add(deviceCacheBean);
            }
        }
        return resultList;
    }

    public int getDisplayOrder() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.getDisplayOrder();
        }
        return 0;
    }

    public int getHomeDisplayOrder() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.getHomeDisplayOrder();
        }
        return 0;
    }

    public String getLocalId() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.getLocalId();
        }
        return null;
    }

    public String getCategory() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.getCategory();
        }
        return null;
    }

    public String getMeshId() {
        GroupRespBean groupRespBean = getGroupRespBeanFromCacheObj();
        if (groupRespBean != null) {
            return groupRespBean.getMeshId();
        }
        return null;
    }
}
