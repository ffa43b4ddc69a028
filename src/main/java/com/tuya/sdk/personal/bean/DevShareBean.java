/*
 * A plain serializable holder for one device in a share relation. Its public fields and its
 * accessors read and write the same values, so code may use either. Lists of it form the devices
 * of UserReceivedShareInfoBean.
 */
package com.tuya.sdk.personal.bean;

import java.io.Serializable;

/**
 * A device in a share relation, as the cloud answers it.
 */
public class DevShareBean implements Serializable {

    /**
     * The device id as a string; the user beans use long ids instead.
     */
    public String id;
    public String name;
    public String homeName;
    public String iconUrl;
    public String room;
    /**
     * Two separate flags with no link between them in the code; both start false until they are
     * set.
     */
    public boolean share;
    public boolean tempShare;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHomeName() {
        return homeName;
    }

    public void setHomeName(String homeName) {
        this.homeName = homeName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public boolean isTempShare() {
        return tempShare;
    }

    public void setTempShare(boolean tempShare) {
        this.tempShare = tempShare;
    }
}
