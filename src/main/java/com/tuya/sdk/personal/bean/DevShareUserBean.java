/*
 * A serializable holder for one user in a device's share list. ShareBusiness.queryDevShareUserList
 * returns a list of these. Its fields are public and match the accessors one to one.
 */
package com.tuya.sdk.personal.bean;

import java.io.Serializable;

/**
 * A user that a device is shared with, as the cloud answers it.
 */
public class DevShareUserBean implements Serializable {

    /**
     * The id and gid are longs, so when they are unset they read 0, not null.
     */
    public long id;
    public String name;
    public String username;
    public String headPic;
    public long gid;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getHeadPic() {
        return headPic;
    }

    public void setHeadPic(String headPic) {
        this.headPic = headPic;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }
}
