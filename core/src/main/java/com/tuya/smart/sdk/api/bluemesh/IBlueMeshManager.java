package com.tuya.smart.sdk.api.bluemesh;

import com.tuya.smart.sdk.bean.BlueMeshBean;

import java.util.List;

/**
 * Holds the home's classic meshes, as last handed to updateBuleMesh.
 */
public interface IBlueMeshManager {
    /** The home's classic meshes, which replace those the manager held. */
    void updateBuleMesh(List<BlueMeshBean> list);
}
