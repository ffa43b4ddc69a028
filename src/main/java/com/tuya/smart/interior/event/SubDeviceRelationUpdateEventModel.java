package com.tuya.smart.interior.event;

/**
 * A sub-device (devId) whose relation to its mesh or gateway (meshId) changed, for every listener.
 */
public class SubDeviceRelationUpdateEventModel {

    private final String meshId;
    /**
     * One device per event, unlike the mesh model's cid list. meshId may name a gateway rather
     * than a mesh.
     */
    private final String devId;
    private final String type;

    public SubDeviceRelationUpdateEventModel(String meshId, String devId, String type) {
        this.meshId = meshId;
        this.devId = devId;
        this.type = type;
    }

    public String getMeshId() {
        return meshId;
    }

    public String getDevId() {
        return devId;
    }

    public String getType() {
        return type;
    }
}
