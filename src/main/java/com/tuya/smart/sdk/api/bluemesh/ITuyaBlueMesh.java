package com.tuya.smart.sdk.api.bluemesh;

import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;

/**
 * One mesh network's sub-devices as the cloud lists them.
 */
public interface ITuyaBlueMesh {

    DeviceBean getMeshSubDevBean(String devId);

    /**
     * Looks the device up by its node id in the mesh rather than by device id.
     */
    DeviceBean getMeshSubDevBeanByNodeId(String nodeId);

    List<DeviceBean> getMeshSubDevList();

    void onDestroy();

    /** Registers a provisioned SIG-mesh node of this mesh with the cloud. */
    void addSubDev(String uuid, String nodeId, String productKey, String version, String devKey, String mac,
                   String extInfo, IAddSubDevCallback callback);
    /**
     * This form registers with an auth key and product id instead of a device key and mac.
     */
    void addSubDev(String uuid, String nodeId, String authKey, String productId, String ver, IAddSubDevCallback callback);
}
