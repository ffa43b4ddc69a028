/*
 * Keeps a per-mesh cache of which mesh nodes are cloud-online, and uses it to answer device online
 * queries and to push group updates. deviceStatusMap maps a mesh id to node ids and their status
 * objects. updateDevCloudStatus patches one entry, while updateMeshStatusList rebuilds a mesh's
 * whole node map. isCloudOnline reads that cache for Bluetooth mesh devices and the parent's state
 * for other devices. refreshMeshDevices runs isCloudOnline over every device of a mesh and posts
 * the online and offline node lists.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.sdk.bluemesh.bean.MeshRelationBean;
import com.tuya.sdk.bluemesh.bean.MeshSubDevWifiStatus;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MeshCloudStatusManager {

    public static final String TAG = "MeshCloudStatusManager";
    /**
     * The outer key is the mesh id and the inner key the node id; each status object is filled
     * through setDevCloudStatus with a device id and a flag.
     */
    public Map<String, Map<String, MeshSubDevWifiStatus>> deviceStatusMap = new HashMap<>();

    public static MeshCloudStatusManager getInstance() {
        return SingletonHolder.getInstance();
    }

    public static class SingletonHolder {
        //静态class 只有在使用的时候才会加载
        public static MeshCloudStatusManager INSTANCE = new MeshCloudStatusManager();

        public static MeshCloudStatusManager getInstance() {
            return SingletonHolder.INSTANCE;
        }
    }

    /**
     * Creates the mesh map and the node status on first use, so calls for meshes or nodes not seen
     * before never hit a missing entry.
     */
    public void updateDevCloudStatus(String meshId, String devId, String nodeId, boolean cloudStatus) {
        Map<String, MeshSubDevWifiStatus> nodeStatusMap = deviceStatusMap.get(meshId);
        if (nodeStatusMap == null) {
            nodeStatusMap = new HashMap<>();
            deviceStatusMap.put(meshId, nodeStatusMap);
        }

        MeshSubDevWifiStatus status = nodeStatusMap.get(nodeId);
        if (status == null) {
            status = new MeshSubDevWifiStatus(nodeId);
            nodeStatusMap.put(nodeId, status);
        }
        status.setDevCloudStatus(devId, cloudStatus);
    }

    /**
     * 更新mesh下子设备的在线状态
     */
    public void updateMeshStatusList(String meshId, Map<String, List<MeshRelationBean>> meshOnLineStatus) {
        // Builds a fresh map instead of editing the old one, so nodes missing from the new report
        // drop out once it replaces the mesh's entry.
        Map<String, MeshSubDevWifiStatus> newNodeStatusMap = new HashMap<>();

        for (Map.Entry<String, List<MeshRelationBean>> entry : meshOnLineStatus.entrySet()) {
            List<MeshRelationBean> beanList = entry.getValue();
            for (MeshRelationBean bean : beanList) {
                MeshSubDevWifiStatus status = newNodeStatusMap.get(bean.getNodeId());
                if (status == null) {
                    status = new MeshSubDevWifiStatus(bean.getNodeId());
                    newNodeStatusMap.put(bean.getNodeId(), status);
                }
                // The outer map key is passed as the device id. For example, an entry "devA"
                // listing nodes 01 and 02 yields status objects for 01 and 02, each set with devA
                // and that node's isOnline value.
                status.setDevCloudStatus(entry.getKey(), bean.getIsOnline());
            }
        }
        //整体mesh刷新,替换map
        deviceStatusMap.put(meshId, newNodeStatusMap);
        L.e(TAG, "meshSubDevWifiStatusList:" + deviceStatusMap.toString());
    }

    /**
     * 判断mesh下的设备是否为在线状态
     */
    public boolean isCloudOnline(String meshId, String devId) {
        DeviceBean subDevice = null;

        // Without the device plugin service the lookup is skipped, subDevice stays null and the
        // method returns false.
        if (PluginManager.service(ITuyaDevicePlugin.class) != null) {
            subDevice = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getDeviceBean(devId);
        }

        if (subDevice == null) {
            // 没有设备信息，就当作离线
            return false;
        }
        boolean isCloudOnline = false;
        if (subDevice.isBlueMesh()) {
            // The lookup uses the device's node id, not its device id; a missing mesh or node
            // entry leaves the result false.
            MeshSubDevWifiStatus parentOnline = deviceStatusMap.get(meshId) == null ? null : deviceStatusMap.get(meshId).get(subDevice.getNodeId());
            if (parentOnline != null) {
                isCloudOnline = parentOnline.getCloudStatus();
            }
            //就算在deviceMap中没有找到子设备的值，也返回false
        } else {
            //如果是Mesh下的wifi设备，判断对应的子设备是否是在线状态
            if (!TextUtils.isEmpty(subDevice.getParentDevId())) {
                // Both the parent and the device itself must report online; a missing parent or an
                // empty parent id yields false.
                DeviceBean parentDevice = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getDeviceBean(subDevice.getParentDevId());
                if (parentDevice != null) {
                    if (parentDevice.getIsOnline() && subDevice.isCloudOnline()) {
                        isCloudOnline = true;
                    }
                }
            }
        }
        return isCloudOnline;
    }

    /**
     * 刷新该mesh下的设备的在线状态
     */
    public void refreshMeshDevices(String meshId) {
        List<String> onlineNodes = new ArrayList<>();
        List<String> offlineNodes = new ArrayList<>();
        // A null device list ends the refresh without posting any update.
        List<DeviceBean> devices = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getMeshDeviceList(meshId);
        if (devices == null) {
            return;
        }
        for (DeviceBean device : devices) {
            // Devices for which isBleMeshWifi is true are put in neither list.
            if (device.isBleMeshWifi()) {
                continue;
            }
            if (isCloudOnline(meshId, device.getDevId())) {
                onlineNodes.add(device.getNodeId());
            } else {
                offlineNodes.add(device.getNodeId());
            }
        }
        // Posts both lists even when one is empty, so an all-offline mesh still sends an update.
        BlueMeshEventSender.postGroupUpdate(meshId, "", onlineNodes, offlineNodes);
    }
}
