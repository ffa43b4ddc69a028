package com.tuya.sdk.bluemesh.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * The cloud status of a mesh node as the Wi-Fi gateways that can reach it report it: online when
 * any of them has it online.
 */
public class MeshSubDevWifiStatus {

    private final String nodeId;
    /**
     * One entry per gateway; a newer report from the same gateway replaces the older one.
     */
    private final Map<String, Boolean> gatewayStatus = new HashMap<>();

    public MeshSubDevWifiStatus(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setDevCloudStatus(String gwId, boolean online) {
        gatewayStatus.put(gwId, online);
    }

    public boolean getCloudStatus() {
        // With gateway A offline and B online this is true; with no gateway reported it is false.
        return gatewayStatus.containsValue(true);
    }
}
