package com.tuya.smart.sdk.api.bluemesh;

import com.tuya.smart.sdk.bean.SigMeshBean;

import java.util.List;

public interface ISigMeshManager {
    /**
     * The SIG meshes the manager currently holds.
     */
    List<SigMeshBean> getSigMeshList();

    /** The home's SIG meshes, which replace those the manager held. */
    void updateSigMesh(List<SigMeshBean> sigMeshBeans);
}
