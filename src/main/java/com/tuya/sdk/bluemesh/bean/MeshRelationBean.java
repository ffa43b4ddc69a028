/*
 * Plain holder for one mesh node's id and online flag, with bean-style accessors; the flag's
 * getter is named getIsOnline.
 */
package com.tuya.sdk.bluemesh.bean;

public class MeshRelationBean {

    public String nodeId; //子设备id

    public boolean isOnline; //设备是否在线

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(boolean online) {
        isOnline = online;
    }

}
