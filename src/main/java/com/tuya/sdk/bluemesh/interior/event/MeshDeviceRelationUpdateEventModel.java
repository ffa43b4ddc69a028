/*
 * Immutable event holding a mesh topic id, a string of sub-device ids and a type string, all
 * passed through as received.
 */
package com.tuya.sdk.bluemesh.interior.event;

/**
 * Sub-devices (cids, comma-separated) whose relation to a mesh (topicId) changed.
 */
public class MeshDeviceRelationUpdateEventModel {

    private final String topicId;
    /**
     * Kept as one string; nothing here splits it into separate ids.
     */
    private final String cids;
    private final String type;

    public MeshDeviceRelationUpdateEventModel(String topicId, String cids, String type) {
        this.topicId = topicId;
        this.cids = cids;
        this.type = type;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getCids() {
        return cids;
    }

    public String getType() {
        return type;
    }
}
