package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.bean.cache.CacheObj;

/**
 * The device cache: entries by bean class and id, and the ids related to an entry.
 */
public interface IDeviceCache {
    <T> CacheObj<T> get(Class<T> clazz, String id);

    /**
     * The ids related to the entry of clazz and id, as a raw CacheObj.
     */
    CacheObj getRelation(Class<?> clazz, String id, Class<?> relatedClazz);
}
