package com.tuya.smart.interior.device.confusebean;

/**
 * MQTT protocol 37: a group was deleted (mode 0) or changed (mode 2).
 */
public class MQ_37_GroupChangedBean {

    private long groupId;
    /**
     * 0 means deleted and 2 means changed; no other values are given meaning here.
     */
    private int mode;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
