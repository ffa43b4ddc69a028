package com.tuya.smart.interior.event;

/**
 * Dps reported by a sub-device (cid, its node id) of a gateway or mesh; type -2 when they came
 * locally.
 */
public class ZigbeeSubDevDpUpdateEventModel {

    private final String meshId;
    /**
     * cid is the node id inside the gateway or mesh; devId is kept alongside it.
     */
    private final String cid;
    private final String devId;
    /**
     * -2 marks dps that came locally; no other values are listed here.
     */
    private final int type;
    /**
     * Dps as one string, not a map.
     */
    private final String dps;

    public ZigbeeSubDevDpUpdateEventModel(String meshId, String cid, String devId, int type, String dps) {
        this.meshId = meshId;
        this.cid = cid;
        this.devId = devId;
        this.type = type;
        this.dps = dps;
    }

    public String getMeshId() {
        return meshId;
    }

    public String getCid() {
        return cid;
    }

    public String getDevId() {
        return devId;
    }

    public int getType() {
        return type;
    }

    public String getDps() {
        return dps;
    }
}
