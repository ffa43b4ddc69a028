package com.tuya.smart.interior.device.confusebean;

import java.util.List;

/**
 * MQTT protocol 25 on a mesh's topic: the node ids of the mesh (meshId) that went online and
 * offline, as its gateway module (devId) saw them.
 */
public class MQ_25_MeshOnlineStatusUpdateBean {

    /**
     * meshId names the mesh and devId names the gateway module that saw the change; these are two
     * separate ids.
     */
    private String meshId;
    private String devId;
    /**
     * Both lists are null until set, so check them before iterating; the getters return the lists
     * themselves.
     */
    private List<String> online;
    private List<String> offline;

    public String getMeshId() {
        return meshId;
    }

    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public List<String> getOnline() {
        return online;
    }

    public void setOnline(List<String> online) {
        this.online = online;
    }

    public List<String> getOffline() {
        return offline;
    }

    public void setOffline(List<String> offline) {
        this.offline = offline;
    }
}
