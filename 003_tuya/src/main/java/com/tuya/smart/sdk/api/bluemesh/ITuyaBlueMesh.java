package com.tuya.smart.sdk.api.bluemesh;

import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;

/**
 * One mesh network's sub-devices as the cloud lists them.
 */
public interface ITuyaBlueMesh {

    DeviceBean getMeshSubDevBean(String devId);

    DeviceBean getMeshSubDevBeanByNodeId(String nodeId);

    List<DeviceBean> getMeshSubDevList();

    void onDestroy();

    void addSubDev(String uuid, String nodeId, String authKey, String productId, String ver, IAddSubDevCallback callback);
}
