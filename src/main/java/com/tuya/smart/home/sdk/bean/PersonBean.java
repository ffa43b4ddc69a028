/*
 * Holds one sharing contact's ids, names, phone number and picture as public fields with getters
 * and setters. Because it is Serializable, it can be put into a Bundle as it is.
 */
package com.tuya.smart.home.sdk.bean;

import java.io.Serializable;

/**
 * A user this user shares with.
 */
public class PersonBean implements Serializable {

    /**
     * A primitive long, so it reads 0 when never set.
     */
    public long id;
    public String name;
    public String memberName;
    public String username;
    public String mobile;
    /**
     * Stored as given, with no check.
     */
    public String headPic;
    /**
     * A boxed Long, so unlike id it can be null, and unboxing a null gid into a long throws
     * NullPointerException.
     */
    public Long gid;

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

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getHeadPic() {
        return headPic;
    }

    public void setHeadPic(String headPic) {
        this.headPic = headPic;
    }

    public Long getGid() {
        return gid;
    }

    public void setGid(Long gid) {
        this.gid = gid;
    }
}
