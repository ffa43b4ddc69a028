/*
 * Answers whether a mesh device is online, locally or via the cloud, by handing each query to its
 * own singleton; this class keeps no state.
 */
package com.tuya.sdk.bluemesh.interior;

import com.tuya.sdk.bluemesh.mesh.TuyaBlueMeshCache;
import com.tuya.sdk.bluetooth.MeshCloudStatusManager;
import com.tuya.smart.sdk.api.bluemesh.IMeshStatusListener;

/**
 * 状态管理类
 *
 */
public class TuyaBlueMeshStatusManager implements IMeshStatusListener {

    /**
     * The holder class builds the instance once, on the first getInstance call, with no explicit
     * locking.
     */
    private static class Holder {
        private static final TuyaBlueMeshStatusManager meshManager = new TuyaBlueMeshStatusManager();
    }

    public static IMeshStatusListener getInstance() {

        return Holder.meshManager;
    }

    public boolean getMeshDeviceLocalStatus(String meshId, String nodeId) {

        // Local status is keyed by node id, while cloud status below uses device id.
        return TuyaBlueMeshCache.getInstance().isLocalOnline(meshId, nodeId);
    }

    @Override
    public boolean getMeshDeviceCloudStatus(String meshId, String devId) {

        return MeshCloudStatusManager.getInstance().isCloudOnline(meshId, devId);
    }
}
