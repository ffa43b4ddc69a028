package com.tuya.smart.interior.event;

/**
 * Sub-devices (cids, comma-separated) whose relation to a mesh changed, for every listener.
 */
public class MeshRelationUpdateEventModel {

    private final String meshId;
    /**
     * One comma-separated string, e.g. "a,b"; split it to get single cids. type is text, not a
     * number.
     */
    private final String cids;
    private final String type;

    public MeshRelationUpdateEventModel(String meshId, String cids, String type) {
        this.meshId = meshId;
        this.cids = cids;
        this.type = type;
    }

    public String getMeshId() {
        return meshId;
    }

    public String getCids() {
        return cids;
    }

    public String getType() {
        return type;
    }
}
