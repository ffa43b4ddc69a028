/*
 * Process-wide SigMeshCache singleton that holds SigMeshBean entries in a map keyed by mesh id and
 * mirrors single adds and removes to SigMeshStorage. Adding or bulk-replacing meshes first
 * subscribes to per-mesh MQTT topics. Sequence numbers and provisioner addresses never touch the
 * map; they go straight to SigMeshStorage.
 */
package com.tuya.sdk.sigmesh.cache;

import com.tuya.sdk.bluetooth.SigMeshStorage;
import android.text.TextUtils;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaMqttPlugin;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.SigMeshBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SigMeshCache implements ISigMeshCache {

    /**
     * The nested holder class is initialised on the first getInstance call, and the JVM guarantees
     * this happens exactly once, even across threads.
     */
    private static class Holder {
        static SigMeshCache meshCacheManager = new SigMeshCache();
    }
    public static SigMeshCache getInstance() {
        return Holder.meshCacheManager;
    }

    public Map<String, SigMeshBean> mMeshMap = new ConcurrentHashMap<>(5);

    /**
     * Fair lock. Writers take it to mutate mMeshMap, and getSigMeshList takes the read side;
     * getSigMeshBean takes no lock.
     */
    private ReadWriteLock mReadBuleMeshLock = new ReentrantReadWriteLock(true);

    @Override
    public SigMeshBean getSigMeshBean(String meshId) {
        // A null or empty id returns null without a lookup; ConcurrentHashMap.get would throw on a
        // null key.
        if (!TextUtils.isEmpty(meshId)) {
            return mMeshMap.get(meshId);
        }
        return null;
    }

    private SigMeshCache() {
        super();
    }

    @Override
    public List<SigMeshBean> getSigMeshList() {
        mReadBuleMeshLock.readLock().lock();
        try {
            Collection<SigMeshBean> valueCollection = mMeshMap.values();
            // Returns a snapshot copy, so callers can iterate it while the map changes.
            return new ArrayList<>(valueCollection);
        } finally {
            mReadBuleMeshLock.readLock().unlock();
        }
    }

    @Override
    public void removeSigMesh(String meshId) {
        mReadBuleMeshLock.writeLock().lock();
        try {
            mMeshMap.remove(meshId);
        } finally {
            mReadBuleMeshLock.writeLock().unlock();
        }
        // Persistent removal runs after the write lock is released.
        SigMeshStorage.getInstance().removeMeshBean(meshId);
    }

    @Override
    public void addSigMesh(SigMeshBean bizResult) {
        if (bizResult == null)
            return;
        // Subscription happens before the entry becomes visible in the map.
        subscribe(bizResult.getMeshId());
        mReadBuleMeshLock.writeLock().lock();
        try {
            mMeshMap.put(bizResult.getMeshId(), bizResult);
        } finally {
            mReadBuleMeshLock.writeLock().unlock();
        }
        SigMeshStorage.getInstance().saveMeshBean(bizResult);
    }

    /**
     * Builds a fresh map and swaps its contents in. If meshIds repeat, the later bean wins. A null
     * list throws at size().
     */
    private synchronized void buildSigMesh(List<SigMeshBean> sigMeshBeans) {
        Map<String, SigMeshBean> meshBeanCache = new ConcurrentHashMap<>(sigMeshBeans.size());
        for (SigMeshBean sigMeshBean : sigMeshBeans) {
            subscribe(sigMeshBean.getMeshId());
            meshBeanCache.put(sigMeshBean.getMeshId(), sigMeshBean);
        }
        changeSigMeshMap(meshBeanCache);
    }

    private void subscribe(String meshId) {
        ITuyaMqttPlugin mqttPlugin = PluginManager.service(ITuyaMqttPlugin.class);
        if (mqttPlugin != null) {
            // Subscribes to the mesh topic, e.g. meshId "abc" gives "smart/mb/in/abc". Each device
            // in that mesh flagged isBleMeshWifi gets its own topic by devId. Nothing is
            // subscribed if the MQTT plugin is absent.
            mqttPlugin.getMqttServerInstance().subscribe("smart/mb/in/" + meshId, null);
            ITuyaDevicePlugin tuyaDevicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
            if (null != tuyaDevicePlugin){
                List<DeviceBean> list =  tuyaDevicePlugin.getDataInstance().getMeshDeviceList(meshId);
                for (DeviceBean deviceBean : list) {
                    if (deviceBean.isBleMeshWifi()){
                        mqttPlugin.getMqttServerInstance().subscribe("smart/mb/in/" + deviceBean.getDevId(), null);
                    }
                }
            }
        }
    }

    private void changeSigMeshMap(Map<String, SigMeshBean> meshBeanZigbeeCache) {

        // Clear and putAll run under one write lock, so getSigMeshList never sees the emptied
        // intermediate map. Unlocked getSigMeshBean calls can see it.
        mReadBuleMeshLock.writeLock().lock();
        try {
            mMeshMap.clear();
            mMeshMap.putAll(meshBeanZigbeeCache);
        } finally {
            mReadBuleMeshLock.writeLock().unlock();
        }
    }

    @Override
    public void updateSigMesh(List<SigMeshBean> sigMeshBeans) {
        buildSigMesh(sigMeshBeans);
    }

    /**
     * Sequence and address values are kept only by SigMeshStorage, not in mMeshMap.
     */
    @Override
    public void setSigMeshSeqCache(int seq, String meshId) {
        SigMeshStorage.getInstance().setSeq(seq, meshId);
    }

    @Override
    public int getSigMeshSeqCache(String meshId) {
        return SigMeshStorage.getInstance().getSeq(meshId);
    }

    @Override
    public void setSigMeshProvisionerAddress(int seq, String meshId) {
        SigMeshStorage.getInstance().setAddress(seq, meshId);
    }

    @Override
    public int getSigMeshProvisionerAddress(String meshId) {
        return SigMeshStorage.getInstance().getAddress(meshId);
    }

    @Override
    public void onDestroy() {
        clearMap();
    }

    private void clearMap() {
        // Skips taking the lock when the map is already empty.
        if (!mMeshMap.isEmpty()) {
            mReadBuleMeshLock.writeLock().lock();
            try {
                mMeshMap.clear();
            } finally {
                mReadBuleMeshLock.writeLock().unlock();
            }
        }
    }
}
