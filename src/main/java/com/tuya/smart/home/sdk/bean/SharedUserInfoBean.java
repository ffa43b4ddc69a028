/*
 * A serializable record of one user: two long ids and four strings for names, mobile and icon URL.
 * Each field is public and mirrored by a plain getter and setter.
 */
package com.tuya.smart.home.sdk.bean;

import java.io.Serializable;

/**
 * A user in a share relation.
 */
public class SharedUserInfoBean implements Serializable {

    /**
     * Java serialization records fields by name, so renaming this one would leave data written
     * under the current name unable to fill it.
     */
    public long memeberId;
    public String userName;
    public String remarkName;
    public String mobile;
    public String iconUrl;
    /**
     * Both long ids here default to 0 when they are never set.
     */
    public long homeId;

    public long getMemeberId() {
        return memeberId;
    }

    public void setMemeberId(long memeberId) {
        this.memeberId = memeberId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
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

    public long getHomeId() {
        return homeId;
    }

    public void setHomeId(long homeId) {
        this.homeId = homeId;
    }
}
