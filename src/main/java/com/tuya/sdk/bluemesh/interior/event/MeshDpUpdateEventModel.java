package com.tuya.sdk.bluemesh.interior.event;

/**
 * Dps that a mesh node (cid, its node id) reported; type -2 when they came over the local mesh.
 */
public class MeshDpUpdateEventModel {

    /**
     * All fields are final and set only here, so a posted model never changes; dps is kept as the
     * string it was given.
     */
    private final String meshId;
    private final String cid;
    private final String devId;
    private final int type;
    private final String dps;

    public MeshDpUpdateEventModel(String meshId, String cid, String devId, int type, String dps) {
        this.meshId = meshId;
        this.cid = cid;
        this.devId = devId;
        this.type = type;
        this.dps = dps;
    }

    public String getMeshId() {
        return meshId;
    }

    public String getCid() {
        return cid;
    }

    public String getDevId() {
        return devId;
    }

    public int getType() {
        return type;
    }

    public String getDps() {
        return dps;
    }
}
