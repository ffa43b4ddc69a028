package com.tuya.smart.interior.device;

import com.tuya.smart.home.sdk.bean.ProjectSigMeshDeviceInfo;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;

/**
 * Cache of a project's SIG-mesh devices, by area and by mesh and MAC address.
 */
public interface ITuyaSigMeshDevListCacheManager {
    /**
     * Takes a raw List, so element types are not checked at compile time.
     */
    void addProductList(List products);

    void addDevList(List<DeviceRespBean> devices);

    void updateProjectSigMeshDeviceBean(List<ProjectSigMeshDeviceInfo> devices);

    List<ProjectSigMeshDeviceInfo> getSigMeshDeviceBeanByAreaId(long areaId);

    /**
     * A lookup needs both the mesh id and the MAC address.
     */
    DeviceBean getDevByMac(String meshId, String mac);
}
