/*
 * Plain holder pairing a share relation id with the receiver's name; the fields are public and
 * also reachable through getters and setters.
 */
package com.tuya.sdk.personal.bean;

public class AddShareInfoBean {
    public long relationId;
    public String receiverName;

    public long getRelationId() {
        return relationId;
    }

    public void setRelationId(long relationId) {
        this.relationId = relationId;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }
}
