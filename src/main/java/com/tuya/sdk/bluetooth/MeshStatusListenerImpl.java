/*
 * Singleton that answers device status queries by delegation. Local status comes from a per-node
 * flag in SigMeshCache, and cloud status comes from MeshCloudStatusManager.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.sdk.api.bluemesh.IMeshStatusListener;

public class MeshStatusListenerImpl implements IMeshStatusListener {

    public static class Holder{
        /**
         * Nesting the instance in Holder creates it only when Holder is first loaded.
         */
        public final static MeshStatusListenerImpl INSTANCE = new MeshStatusListenerImpl();

        public static MeshStatusListenerImpl get() {
            return INSTANCE;
        }
    }

    public static IMeshStatusListener getInstance() {
        return Holder.get();
    }

    public boolean getMeshDeviceLocalStatus(String meshId, String nodeId) {
        return SigMeshCache.getInstance().isFlagSet(meshId, nodeId);
    }

    @Override
    public boolean getMeshDeviceCloudStatus(String meshId, String nodeId) {
        return MeshCloudStatusManager.getInstance().isCloudOnline(meshId, nodeId);
    }
}
