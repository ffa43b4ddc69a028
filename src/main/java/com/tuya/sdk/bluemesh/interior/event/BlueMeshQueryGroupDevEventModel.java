package com.tuya.sdk.bluemesh.interior.event;

/**
 * The devices of a group (actionId) of a mesh are to be queried.
 */
public class BlueMeshQueryGroupDevEventModel {

    private final String actionId;
    private final String meshId;

    public BlueMeshQueryGroupDevEventModel(String actionId, String meshId) {
        this.actionId = actionId;
        this.meshId = meshId;
    }

    public String getActionId() {
        return actionId;
    }

    public String getMeshId() {
        return meshId;
    }
}
