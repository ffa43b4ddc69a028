/*
 * Keeps mesh beans in a concurrent map keyed by mesh id, with a fair read-write lock around
 * multi-step changes. Adding a bean first subscribes to its MQTT topic, then caches it, then saves
 * it through BlueMeshStorage. Removal drops the cache entry before removing it from storage. A
 * bulk update builds a complete new map before swapping it into the cache under the write lock.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.api.ITuyaMqttPlugin;
import com.tuya.smart.sdk.bean.BlueMeshBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BlueMeshStoreImpl implements BlueMeshStore {
    /**
     * Fair mode hands the lock to waiting threads in roughly arrival order, so a stream of readers
     * cannot starve a writer.
     */
    public ReadWriteLock lock = new ReentrantReadWriteLock(true);

    public Map<String, BlueMeshBean> beanCache = new ConcurrentHashMap<>(5);

    public static class Holder{
        public static BlueMeshStoreImpl INSTANCE = new BlueMeshStoreImpl();
    }

    public static BlueMeshStoreImpl getInstance() {
        return BlueMeshStoreImpl.Holder.INSTANCE;
    }

    public BlueMeshStoreImpl() {
    }

    @Override
    public BlueMeshBean getBlueMeshBean(String meshId) {
        // Reads without the lock; ConcurrentHashMap alone keeps a single lookup consistent.
        return beanCache.get(meshId);
    }

    @Override
    public List<BlueMeshBean> getBlueMeshList() {
        lock.readLock().lock();
        try {
            Collection<BlueMeshBean> values = beanCache.values();
            // Copies the values so callers get a snapshot that later cache changes do not alter.
            return new ArrayList<>(values);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void removeBlueMesh(String meshId) {
        lock.writeLock().lock();
        try{
            beanCache.remove(meshId);
        } finally {
            lock.writeLock().unlock();
        }
        // Runs after the write lock is released, so storage work does not block cache readers.
        BlueMeshStorage.getInstance().removeMesh(meshId);
    }

    @Override
    public void addBlueMesh(BlueMeshBean bean) {
        // A null bean is ignored, so nothing is subscribed, cached or saved.
        if (bean == null){
            return;
        }
        subscribeMeshTopic(bean.getMeshId());
        lock.writeLock().lock();
        try{
            beanCache.put(bean.getMeshId(), bean);
        } finally {
            lock.writeLock().unlock();
        }
        BlueMeshStorage.getInstance().saveMesh(bean);
    }

    private void subscribeMeshTopic(String meshId) {
        ITuyaMqttPlugin tuyaMqttPlugin = PluginManager.service(ITuyaMqttPlugin.class);
        // If the MQTT plugin service is absent, no subscription is made, but the caller still
        // caches the bean.
        if (tuyaMqttPlugin != null){
            tuyaMqttPlugin.getMqttServerInstance().subscribe(BlueMeshConstants.MQTT_IN_TOPIC_PREFIX + meshId, null);
        }
    }

    @Override
    public void updateBuleMesh(List<BlueMeshBean> list) {
        replaceAll(list);
    }

    /**
     * Synchronized so that two bulk updates cannot interleave their swaps. A duplicate mesh id in
     * the list keeps only the later bean; for example, beans b1 and b2 that share id "a" leave
     * only b2 under "a".
     */
    private synchronized void replaceAll(List<BlueMeshBean> list) {
        Map<String, BlueMeshBean> temp = new ConcurrentHashMap<>(list.size());
        for (BlueMeshBean bean : list) {
            subscribeMeshTopic(bean.getMeshId());
            temp.put(bean.getMeshId(), bean);
        }
        replaceCache(temp);
    }

    /**
     * Clearing and refilling happen under one write lock, so getBlueMeshList never sees an empty
     * or half-filled cache.
     */
    private void replaceCache(Map<String, BlueMeshBean> map) {
        lock.writeLock().lock();
        try{
            beanCache.clear();
            beanCache.putAll(map);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void onDestroy() {
        clearCache();
    }

    private void clearCache() {
        // An empty cache skips taking the write lock at all.
        if (!beanCache.isEmpty()){
            lock.writeLock().lock();
            try{
                beanCache.clear();
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

}
