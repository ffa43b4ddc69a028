package com.tuya.smart.interior.device.confusebean;

/**
 * MQTT protocol 4 on a mesh's topic: dps that a node (devId) of the mesh (meshId) reported.
 */
public class MQ_4_MeshDpUpdateBean {

    private String meshId;
    private String devId;
    /**
     * Dps stay as the text the message carried, not a map; parse it before reading single values.
     */
    private String dps;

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

    public String getDps() {
        return dps;
    }

    public void setDps(String dps) {
        this.dps = dps;
    }
}
