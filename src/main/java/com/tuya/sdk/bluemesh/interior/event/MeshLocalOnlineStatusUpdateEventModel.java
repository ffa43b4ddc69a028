/*
 * Holds one online status change seen over the local mesh: a mesh id and lists of node ids that
 * came online and went offline. The lists are kept by reference, so the getters return the
 * caller's own objects.
 */
package com.tuya.sdk.bluemesh.interior.event;

import java.util.List;

/**
 * Mesh nodes found online or offline over the local mesh.
 */
public class MeshLocalOnlineStatusUpdateEventModel {

    private final String meshId;
    private final List<String> online;
    private final List<String> offline;

    public MeshLocalOnlineStatusUpdateEventModel(String meshId, List<String> online, List<String> offline) {
        this.meshId = meshId;
        this.online = online;
        this.offline = offline;
    }

    public String getMeshId() {
        return meshId;
    }

    public List<String> getOnline() {
        return online;
    }

    public List<String> getOffline() {
        return offline;
    }
}
