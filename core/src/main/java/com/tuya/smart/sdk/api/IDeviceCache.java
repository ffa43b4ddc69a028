package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.bean.cache.CacheObj;

/**
 * The device cache: cloud answers (devices, groups, products, meshes) by type and key.
 */
public interface IDeviceCache {
    <T> CacheObj<T> get(Class<T> type, String key);

    /**
     * The keys of the type-b entries that stand in relation to the type-a entry under key, e.g.
     * the device ids of a group.
     */
    CacheObj getRelation(Class a, String key, Class b);
}
