/*
 * A single shared instance that passes every mesh list query and update to the mesh instance of
 * TuyaBlueMeshCacheManager; it holds no state of its own.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.bluemesh.interior.TuyaBlueMeshCacheManager;
import com.tuya.smart.sdk.api.bluemesh.IBlueMeshManager;
import com.tuya.smart.sdk.bean.BlueMeshBean;

import java.util.List;

/**
 * The classic (Tuya) mesh networks of the home, over the mesh cache.
 */
public class BlueMeshManager2 implements IBlueMeshManager {

    private static final BlueMeshManager2 INSTANCE = new BlueMeshManager2();

    public static BlueMeshManager2 getInstance() {
        return INSTANCE;
    }

    public List<BlueMeshBean> getBlueMeshList() {
        return TuyaBlueMeshCacheManager.getMeshInstance().getBlueMeshList();
    }

    public BlueMeshBean getBlueMeshBean(String meshId) {
        return TuyaBlueMeshCacheManager.getMeshInstance().getBlueMeshBean(meshId);
    }

    @Override
    public void updateBuleMesh(List<BlueMeshBean> list) {
        TuyaBlueMeshCacheManager.getMeshInstance().updateBuleMesh(list);
    }

    public void onDestroy() {
        // Ends the cache manager through its static onDestroy rather than through the mesh
        // instance the other methods use.
        TuyaBlueMeshCacheManager.onDestroy();
    }
}
