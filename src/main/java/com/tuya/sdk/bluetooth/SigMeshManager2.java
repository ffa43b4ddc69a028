/*
 * Passes mesh list reads and updates straight to the SIG-mesh cache and holds no state of its own.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.cache.TuyaSigMeshCacheManager;
import com.tuya.smart.sdk.api.bluemesh.ISigMeshManager;
import com.tuya.smart.sdk.bean.SigMeshBean;

import java.util.List;

/**
 * The SIG-mesh networks of the home, over the SIG-mesh cache.
 */
public class SigMeshManager2 implements ISigMeshManager {

    /**
     * Created with the class, so every getInstance call returns this same object.
     */
    private static final SigMeshManager2 INSTANCE = new SigMeshManager2();

    public static SigMeshManager2 getInstance() {
        return INSTANCE;
    }

    @Override
    public List<SigMeshBean> getSigMeshList() {
        return TuyaSigMeshCacheManager.getSigMeshInstance().getSigMeshList();
    }

    @Override
    public void updateSigMesh(List<SigMeshBean> sigMeshBeans) {
        TuyaSigMeshCacheManager.getSigMeshInstance().updateSigMesh(sigMeshBeans);
    }

    /**
     * Looks up one mesh by id in the same cache that the list comes from.
     */
    public SigMeshBean getSigMeshBean(String meshId) {
        return TuyaSigMeshCacheManager.getSigMeshInstance().getSigMeshBean(meshId);
    }
}
