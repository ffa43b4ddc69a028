/*
 * A serializable holder for one entry of the received-share user list.
 * ShareBusiness.queryShareReceivedUserList returns a list of these. Its public fields and its
 * accessors hold the same values.
 */
package com.tuya.sdk.personal.bean;

import java.io.Serializable;

/**
 * A user whose shares this user received.
 */
public class UserReceivedShareBean implements Serializable {

    /**
     * A long id that reads 0 when it is unset.
     */
    public long id;
    public String receivedName;
    public String mobile;
    public String iconUrl;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getReceivedName() {
        return receivedName;
    }

    public void setReceivedName(String receivedName) {
        this.receivedName = receivedName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
