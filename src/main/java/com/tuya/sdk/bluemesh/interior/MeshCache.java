/*
 * Keeps the known mesh beans in memory, keyed by mesh id, in one process-wide instance, and
 * mirrors single adds and removes into BlueMeshStorage. Adding one bean or rebuilding the map
 * subscribes each mesh id to the MQTT topic "smart/mb/in/" plus that id, when an MQTT plugin is
 * registered. A fair read-write lock guards the map. getBlueMeshList copies under the read lock,
 * while remove, put, replace-all and clear take the write lock. updateBuleMesh and onDestroy
 * change only memory, never storage.
 */
package com.tuya.sdk.bluemesh.interior;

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

public class MeshCache implements IMeshCache {


    /**
     * 保存Gateway的Map
     */
    public Map<String, BlueMeshBean> mMeshMap;


    /**
     * The instance is built on the first getInstance call, and class initialization makes that
     * thread-safe.
     */
    private static class Holder {
        static MeshCache meshCacheManager = new MeshCache();
    }

    public static MeshCache getInstance(){
        return Holder.meshCacheManager;
    }

    public BlueMeshBean getBlueMeshBean(String meshId) {
        // Reads without the lock, which ConcurrentHashMap permits. An unknown id gives null.
        return mMeshMap.get(meshId);
    }

    private ReadWriteLock mReadBuleMeshLock = new ReentrantReadWriteLock(true);

    private MeshCache(){
        mMeshMap = new ConcurrentHashMap<>(5);
    }

    public List<BlueMeshBean> getBlueMeshList(){
        mReadBuleMeshLock.readLock().lock();
        try {
            Collection<BlueMeshBean> valueCollection = mMeshMap.values();
            // Returns a copy, so callers can iterate or change it without touching the cache.
            return new ArrayList<>(valueCollection);
        } finally {
            mReadBuleMeshLock.readLock().unlock();
        }
    }

    public void removeBlueMesh(String meshId){
        mReadBuleMeshLock.writeLock().lock();
        try {
            mMeshMap.remove(meshId);
        } finally {
            mReadBuleMeshLock.writeLock().unlock();
        }
        // Runs after the write lock is released and drops the entry from the current user's stored
        // list.
        BlueMeshStorage.getInstance().removeBlueMesh(meshId);
    }


    public void addBlueMeah(BlueMeshBean bizResult) {
        if(bizResult == null){
            return;
        }
        // Subscribes on every add, even when the mesh id is already cached.
        subscribe(bizResult.getMeshId());
        mReadBuleMeshLock.writeLock().lock();
        try {
            mMeshMap.put(bizResult.getMeshId(), bizResult);
        }finally {
            mReadBuleMeshLock.writeLock().unlock();
        }
        BlueMeshStorage.getInstance().addBlueMeshBean(bizResult);
    }

    private synchronized void buildBlueMesh(List<BlueMeshBean> meshes) {
        // A fresh map is filled first so the shared one is swapped in a single locked step. A null
        // list throws at meshes.size(). If an id appears twice, the later bean wins.
        Map<String, BlueMeshBean> meshBeanCache = new ConcurrentHashMap<>(meshes.size());
        for (BlueMeshBean buleMeshBean : meshes) {
            subscribe(buleMeshBean.getMeshId());
            meshBeanCache.put(buleMeshBean.getMeshId(), buleMeshBean);
        }
        changeBlueMeshMap(meshBeanCache);
    }

    private void subscribe(String meshId) {
        ITuyaMqttPlugin service = PluginManager
                .service(ITuyaMqttPlugin.class);

        // With no MQTT plugin registered, the subscription is skipped without error.
        if (service != null)
            service.getMqttServerInstance()
                    .subscribe("smart/mb/in/" + meshId, null);
    }
    
    private void changeBlueMeshMap(Map<String, BlueMeshBean> cacheMap){

        mReadBuleMeshLock.writeLock().lock();
        try {
            // Both steps run under one write lock, so getBlueMeshList never sees the map empty
            // between clear and putAll.
            mMeshMap.clear();
            mMeshMap.putAll(cacheMap);
        } finally {
            mReadBuleMeshLock.writeLock().unlock();
        }
    }

    @Override
    public void updateBuleMesh(List<BlueMeshBean> meshes) {
        buildBlueMesh(meshes);
    }


    @Override
    public void onDestroy() {
        clearMap();
    }

    private void clearMap() {
        // Emptiness is checked before locking, so an already empty map takes no lock.
        if(!mMeshMap.isEmpty()){
            mReadBuleMeshLock.writeLock().lock();
            try {
                mMeshMap.clear();
            } finally {
                mReadBuleMeshLock.writeLock().unlock();
            }
        }
    }


}
