/*
 * Serializable holder of two id lists, one for devices and one for mesh networks, with plain
 * getters and setters.
 */
package com.tuya.smart.sdk.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Ids of the devices and mesh networks to share.
 */
public class ShareIdBean implements Serializable {

    public List<String> devIds;
    public List<String> meshIds;

    public List<String> getDevIds() {
        return devIds;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * getDevIds; setMeshIds works the same way.
     */
    public void setDevIds(List<String> devIds) {
        this.devIds = devIds;
    }

    public List<String> getMeshIds() {
        return meshIds;
    }

    public void setMeshIds(List<String> meshIds) {
        this.meshIds = meshIds;
    }
}
