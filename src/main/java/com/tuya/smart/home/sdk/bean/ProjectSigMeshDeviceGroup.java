/*
 * Wraps a single localId string, readable as a public field or through its getter and setter.
 */
package com.tuya.smart.home.sdk.bean;

public class ProjectSigMeshDeviceGroup {
    public String localId;

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }
}
