package com.tuya.sdk.device;

import com.tuya.smart.sdk.api.IDeviceCache;
import com.tuya.smart.sdk.bean.cache.CacheObj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The device cache: what the cloud answered (devices, groups, products, meshes) by bean class and
 * id. An entry keeps its CacheObj for good and only its content changes, so the cache beans that
 * hold a CacheObj see every later update; a removed entry's content becomes null.
 */
public class TuyaDeviceCache implements IDeviceCache {
    /**
     * One map per bean class, keyed by id, with CacheObjs in the order of their first put.
     */
    private final Map<Class<?>, Map<String, CacheObj<?>>> entries = new LinkedHashMap<>();
    private final Map<String, CacheObj<Set<String>>> relations = new LinkedHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> CacheObj<T> get(Class<T> clazz, String id) {
        CacheObj<?> obj = of(clazz).get(id);
        // A removed entry, whose content is null, reads as absent.
        return obj == null || obj.content == null ? null : (CacheObj<T>) obj;
    }

    @Override
    public synchronized CacheObj getRelation(Class<?> clazz, String id, Class<?> relatedClazz) {
        return relations.get(relationKey(clazz, id, relatedClazz));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> void put(Class<T> clazz, String id, T content) {
        // Reuses the existing CacheObj, so its holders see the new content. A put after remove
        // brings back the same object.
        CacheObj<T> obj = (CacheObj<T>) of(clazz).get(id);
        if (obj == null) {
            of(clazz).put(id, new CacheObj<>(content));
        } else {
            obj.content = content;
        }
    }

    /**
     * The CacheObj stays in the map and only its content is nulled, so holders see the removal.
     * Entries are never deleted.
     */
    public synchronized <T> void remove(Class<T> clazz, String id) {
        CacheObj<?> obj = of(clazz).get(id);
        if (obj != null) {
            obj.content = null;
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> all(Class<T> clazz) {
        List<T> list = new ArrayList<>();
        for (CacheObj<?> obj : of(clazz).values()) {
            if (obj.content != null) {
                list.add((T) obj.content);
            }
        }
        return list;
    }

    /**
     * Sets the ids of the related entries, e.g. the device ids of a group.
     */
    public synchronized void relate(Class<?> clazz, String id, Class<?> relatedClazz, Collection<String> ids) {
        // Copies ids into a new set, dropping duplicates while keeping their order. Like put, it
        // replaces the content and keeps the object.
        String key = relationKey(clazz, id, relatedClazz);
        CacheObj<Set<String>> obj = relations.get(key);
        if (obj == null) {
            relations.put(key, new CacheObj<Set<String>>(new LinkedHashSet<>(ids)));
        } else {
            obj.content = new LinkedHashSet<>(ids);
        }
    }

    private Map<String, CacheObj<?>> of(Class<?> clazz) {
        Map<String, CacheObj<?>> map = entries.get(clazz);
        if (map == null) {
            map = new LinkedHashMap<>();
            entries.put(clazz, map);
        }
        return map;
    }

    private static String relationKey(Class<?> clazz, String id, Class<?> relatedClazz) {
        // E.g. group "12" of GroupRespBean related to DeviceRespBean gives "<GroupRespBean class
        // name>/12/<DeviceRespBean class name>", using full class names.
        return clazz.getName() + "/" + id + "/" + relatedClazz.getName();
    }
}
