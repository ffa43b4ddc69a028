package com.tuya.smart.android.blemesh.api;

import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

public interface ITuyaBlueMeshDevice {
    void localMulticastDps(String localId, String category, String dps, IResultCallback callback);

    void localSigMeshMulticastDps(String localId, String maskAddress, String category, String dps, IResultCallback callback);

    DeviceBean getMeshSubDevBeanByNodeId(String nodeId);

    void onDestroy();
}
