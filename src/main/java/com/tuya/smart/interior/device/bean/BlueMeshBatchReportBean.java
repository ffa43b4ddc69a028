package com.tuya.smart.interior.device.bean;

import java.util.Map;

/**
 * One entry of a mesh's batch dp report: the node (cid) and its dps.
 */
public class BlueMeshBatchReportBean {

    private String cid;
    /**
     * Dp id to value for this node; the getter returns the map itself, not a copy.
     */
    private Map<String, Object> dps;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public Map<String, Object> getDps() {
        return dps;
    }

    public void setDps(Map<String, Object> dps) {
        this.dps = dps;
    }
}
