package com.tuya.sdk.bluetooth;

import com.tuya.sdk.bluemesh.interior.TuyaCloudBlueMeshDevice;
import com.tuya.sdk.bluemesh.mesh.TuyaBlueMeshCache;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshDevice;
import com.tuya.smart.sdk.api.IResultCallback;

/**
 * The devices of one classic (Tuya) mesh. Local group control needs a connected classic mesh
 * (its session with a node); without one the mesh is off line.
 */
public class BlueMeshDevice extends TuyaCloudBlueMeshDevice implements ITuyaBlueMeshDevice {

    public BlueMeshDevice(String meshId) {
        super(meshId);
    }

    @Override
    public void localMulticastDps(String localId, String category, String dps, IResultCallback callback) {
        if (TuyaBlueMeshCache.getInstance().getTuyaBlueMesh(mMeshId) == null && callback != null) {
            callback.onError("13006", "mesh_off_line");
        }
    }

    @Override
    public void localSigMeshMulticastDps(String localId, String maskAddress, String category, String dps, IResultCallback callback) {
        localMulticastDps(localId, category, dps, callback);
    }
}
