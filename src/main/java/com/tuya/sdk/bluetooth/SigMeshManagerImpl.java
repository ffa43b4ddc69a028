/*
 * Keeps an in-memory map of sig meshes keyed by mesh id, shared through one lazily created
 * instance, and forwards per-mesh persistence and counters to SigMeshStorage. Adding or replacing
 * meshes first subscribes MQTT topics for each mesh and for its devices flagged isBleMeshWifi.
 * Only then does it update the map under a fair read/write lock, so list reads see either the old
 * contents or the new ones. onDestroy clears only the in-memory map.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaMqttPlugin;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.SigMeshBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SigMeshManagerImpl implements SigMeshManager {

    /**
     * Keyed by SigMeshBean.getMeshId(); whole-map changes go through the write lock and list
     * snapshots through the read lock.
     */
    public Map<String, SigMeshBean> meshBeans;

    public SigMeshManagerImpl() {
        meshBeans = new ConcurrentHashMap<>(5);
    }

    /**
     * Holder-class idiom: INSTANCE is built when SingletonHolder is first loaded, which happens on
     * the first call here.
     */
    public static SigMeshManagerImpl getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Fair lock, so waiting threads acquire it roughly in arrival order; it is needed on top of
     * the concurrent map because clear followed by putAll takes two steps.
     */
    public ReadWriteLock lock = new ReentrantReadWriteLock(true);

    public static class SingletonHolder {
        public static SigMeshManagerImpl INSTANCE = new SigMeshManagerImpl();
    }

    /**
     * Synchronized so two replacements cannot interleave their subscribe loops and swaps. It
     * builds the whole new map before touching meshBeans; if two beans share a meshId, the later
     * one wins in the map, though topics are still subscribed once per bean.
     */
    private synchronized void replaceSigMeshList(List<SigMeshBean> sigMeshList) {
        Map<String, SigMeshBean> marshBeans = new ConcurrentHashMap<>(sigMeshList.size());
        for (SigMeshBean bean : sigMeshList) {
            subscribeMeshTopics(bean.getMeshId());
            marshBeans.put(bean.getMeshId(), bean);
        }
        storeMeshBeans(marshBeans);
    }

    /**
     * Subscribes smart/mb/in/<meshId>, then one smart/mb/in/<devId> topic per mesh device flagged
     * isBleMeshWifi. With no MQTT plugin nothing is subscribed, and with no device plugin only the
     * mesh topic is; callers store the mesh in both cases.
     */
    private void subscribeMeshTopics(String meshId) {
        ITuyaMqttPlugin mqttPlugin = PluginManager.service(ITuyaMqttPlugin.class);
        if (mqttPlugin == null) {
            return;
        }
        mqttPlugin.getMqttServerInstance().subscribe("smart/mb/in/" + meshId, null);
        ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (devicePlugin == null) {
            return;
        }
        List<DeviceBean> deviceBeans = devicePlugin.getDataInstance().getMeshDeviceList(meshId);
        DeviceBean deviceBean = null;
        for (Iterator<DeviceBean> iterator = deviceBeans.iterator(); iterator.hasNext();) {
            deviceBean = iterator.next();
            if (deviceBean.isBleMeshWifi()) {
                mqttPlugin.getMqttServerInstance().subscribe("smart/mb/in/" +deviceBean.getDevId(), null);
            }
        }
    }

    /**
     * Clear and putAll run under one write lock so getSigMeshList never copies a half-emptied map.
     */
    private void storeMeshBeans(Map<String, SigMeshBean> map) {
        lock.writeLock().lock();
        try {
            meshBeans.clear();
            meshBeans.putAll(map);
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void clearSigMeshes() {
        if (!meshBeans.isEmpty()) {
            lock.writeLock().lock();
            try {
                meshBeans.clear();
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    @Override
    public SigMeshBean getSigMeshBean(String mesId) {
        // A null or empty id returns null without a lookup, since ConcurrentHashMap.get throws on
        // null.
        if (!TextUtils.isEmpty(mesId)) {
            return meshBeans.get(mesId);
        }
        return null;
    }

    @Override
    public List<SigMeshBean> getSigMeshList() {
        lock.readLock().lock();
        try {
            final Collection<SigMeshBean> values = meshBeans.values();
            // The copy means the caller's list does not change with later map updates.
            List<SigMeshBean> result = new ArrayList<>(values);
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void removeSigMesh(String meshId) {
        lock.writeLock().lock();
        try {
            meshBeans.remove(meshId);
        } finally {
            lock.writeLock().unlock();
        }
        // The storage call runs after the lock is released, so the lock is not held during it.
        SigMeshStorage.getInstance().removeMeshBean(meshId);
    }

    @Override
    public void addSigMesh(SigMeshBean sigMeshBean) {
        if (sigMeshBean == null) {
            return;
        }
        // Subscription runs before the mesh becomes visible in the map.
        subscribeMeshTopics(sigMeshBean.getMeshId());
        lock.writeLock().lock();
        try {
            meshBeans.put(sigMeshBean.getMeshId(), sigMeshBean);
        } finally {
            lock.writeLock().unlock();
        }
        SigMeshStorage.getInstance().saveMeshBean(sigMeshBean);
    }

    @Override
    public void updateSigMesh(List<SigMeshBean> meshBeans) {
        replaceSigMeshList(meshBeans);
    }

    @Override
    public void setMeshFlag(int seq, String meshId) {
        // Nothing is kept in memory here; seq goes straight to SigMeshStorage under the mesh id.
        SigMeshStorage.getInstance().setSeq(seq,meshId);
    }

    @Override
    public int getMeshFlag(String meshId) {
        return SigMeshStorage.getInstance().getSeq(meshId);
    }

    @Override
    public void setMeshValue(int address, String meshId) {
        SigMeshStorage.getInstance().setAddress(address,meshId);
    }

    @Override
    public int getMeshValue(String meshId) {
        return SigMeshStorage.getInstance().getAddress(meshId);
    }

    @Override
    public void onDestroy() {
        // Makes no SigMeshStorage call, so beans passed there by addSigMesh are not removed.
        clearSigMeshes();
    }

}
