/*
 * Keeps the SIG-mesh device records of a project in an in-memory list, and copies each record into
 * the shared device cache of TuyaDeviceDataManager as a DeviceRespBean. Area and mesh/MAC lookups
 * scan the list, but getDevByMac returns the bean from the shared cache, so it finds a device only
 * while both hold it. Product and plain device lists go straight to the data manager.
 */
package com.tuya.sdk.device;

import android.text.TextUtils;

import com.tuya.smart.home.sdk.bean.ProjectSigMeshDeviceInfo;
import com.tuya.smart.interior.device.ITuyaSigMeshDevListCacheManager;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.ProductBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SIG-mesh devices of a lighting project, by area and by mesh and MAC address. Each one is
 * kept in the device cache too, so that it is a device of the home like any other.
 */
public class SigMeshDevListCacheManager implements ITuyaSigMeshDevListCacheManager {
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final SigMeshDevListCacheManager INSTANCE = new SigMeshDevListCacheManager();

    /**
     * A copy-on-write list gives each loop its own snapshot. That lets
     * updateProjectSigMeshDeviceBean remove records while it iterates, with no
     * ConcurrentModificationException, and lets readers scan while an update runs.
     */
    private final List<ProjectSigMeshDeviceInfo> devices = new CopyOnWriteArrayList<>();

    public static SigMeshDevListCacheManager getInstance() {
        return INSTANCE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addProductList(List products) {
        // The cast is unchecked: an element that is not a ProductBean fails with
        // ClassCastException only when the data manager reads it.
        TuyaDeviceDataManager.getInstance().addProductList((List<ProductBean>) products);
    }

    @Override
    public void addDevList(List<DeviceRespBean> devices) {
        TuyaDeviceDataManager.getInstance().addDevList(devices);
    }

    @Override
    public void updateProjectSigMeshDeviceBean(List<ProjectSigMeshDeviceInfo> infos) {
        List<DeviceRespBean> resp = new ArrayList<>();
        // For each incoming record, every stored record with the same device id is dropped before
        // the new one is appended. Updating through here keeps at most one record per id, and the
        // record moves to the end of the list.
        for (ProjectSigMeshDeviceInfo info : infos) {
            for (ProjectSigMeshDeviceInfo old : devices) {
                if (TextUtils.equals(old.getDevId(), info.getDevId())) {
                    devices.remove(old);
                }
            }
            devices.add(info);
            // Only these fields reach the shared cache; the mesh category becomes the device
            // category.
            DeviceRespBean device = new DeviceRespBean();
            device.setDevId(info.getDevId());
            device.setDevKey(info.getDevKey());
            device.setLocalKey(info.getLocalKey());
            device.setMac(info.getMac());
            device.setProductId(info.getProductId());
            device.setMeshId(info.getMeshId());
            device.setNodeId(info.getNodeId());
            device.setCategory(info.getMeshCategory());
            device.setAreaId(info.getAreaId());
            resp.add(device);
        }
        // All converted records go in one call, after the loop. For each one, addDevList caches
        // it, checks its online state and subscribes its MQTT topic.
        TuyaDeviceDataManager.getInstance().addDevList(resp);
    }

    @Override
    public List<ProjectSigMeshDeviceInfo> getSigMeshDeviceBeanByAreaId(long areaId) {
        // Returns a new list on every call; it is empty when no record has that area id.
        List<ProjectSigMeshDeviceInfo> list = new ArrayList<>();
        for (ProjectSigMeshDeviceInfo info : devices) {
            if (info.getAreaId() == areaId) {
                list.add(info);
            }
        }
        return list;
    }

    @Override
    public DeviceBean getDevByMac(String meshId, String mac) {
        for (ProjectSigMeshDeviceInfo info : devices) {
            // The mesh id must match exactly, and two nulls count as equal. The MAC is compared
            // ignoring case, and a null MAC never matches. The first match wins, and the result is
            // null if the shared cache no longer holds that device.
            if (TextUtils.equals(meshId, info.getMeshId()) && mac != null && mac.equalsIgnoreCase(info.getMac())) {
                return TuyaDeviceDataManager.getInstance().getDeviceBean(info.getDevId());
            }
        }
        return null;
    }
}
