/*
 * Holds one online status change that a gateway reported: the mesh id, the reporting gateway's
 * device id, and lists of node ids that went online and offline. Every field is final and set once
 * in the constructor; the lists are kept by reference, not copied.
 */
package com.tuya.sdk.bluemesh.interior.event;

import java.util.List;

/**
 * Mesh nodes that went online or offline, as the mesh's gateway module (devId) reported them.
 */
public class MeshOnlineStatusUpdateEventModel {

    private final String meshId;
    private final String devId;
    private final List<String> online;
    private final List<String> offline;

    public MeshOnlineStatusUpdateEventModel(String meshId, String devId, List<String> online, List<String> offline) {
        this.meshId = meshId;
        this.devId = devId;
        this.online = online;
        this.offline = offline;
    }

    public String getMeshId() {
        return meshId;
    }

    public String getDevId() {
        return devId;
    }

    public List<String> getOnline() {
        return online;
    }

    public List<String> getOffline() {
        return offline;
    }
}
