package com.tuya.smart.interior.event;

/**
 * Event bus model: dps (a JSON text) were published to a group.
 */
public class GroupDpsUpdateEventModel {
    /**
     * Both fields are final and set only in the constructor; there are no setters.
     */
    public final String dps;
    public final long groupId;

    public GroupDpsUpdateEventModel(String dps, long groupId) {
        this.dps = dps;
        this.groupId = groupId;
    }
}
