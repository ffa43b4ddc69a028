package com.tuya.smart.sdk.bean;

import java.io.Serializable;

/**
 * A geofence condition of a scene, as the cloud lists it: the expression says enter or exit, the extra info holds the center and radius in JSON.
 */
public class TuyaGeoFence implements Serializable {

    /**
     * The serialization version is computed from the class, so adding or renaming a field stops
     * older serialized copies from reading back.
     */
    public String fenceId;
    public String expr;
    public String extraInfo;

    public String getFenceId() {
        return fenceId;
    }

    public void setFenceId(String fenceId) {
        this.fenceId = fenceId;
    }

    public String getExpr() {
        return expr;
    }

    public void setExpr(String expr) {
        this.expr = expr;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }
}
