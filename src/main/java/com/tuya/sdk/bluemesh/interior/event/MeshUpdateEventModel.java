/*
 * Immutable pair of a home id and the id of the mesh added to it, both set once in the
 * constructor.
 */
package com.tuya.sdk.bluemesh.interior.event;

/**
 * A mesh was added to a home.
 */
public class MeshUpdateEventModel {

    private final long homeId;
    private final String meshId;

    public MeshUpdateEventModel(long homeId, String meshId) {
        this.homeId = homeId;
        this.meshId = meshId;
    }

    public long getHomeId() {
        return homeId;
    }

    public String getMeshId() {
        return meshId;
    }
}
