/*
 * Fields are public, so they can be read and set directly; the getters and setters cover only some
 * of them. Its sid is what TuyaSmartNetWork.getSessionId returns, and session requests send it as
 * the sid form field.
 */
package com.tuya.smart.android.user.bean;

import java.util.Map;

/**
 * The logged-in user as the cloud answers it.
 */
public class User implements Cloneable {
    public String uid;
    public String sid;
    public String username;
    public String domain;
    public int regFrom;
    public String nickName;
    public String phoneCode;
    public String mobile;
    public String email;
    public String headPic;
    public String timezoneId;
    public int tempUnit;
    public int dataVersion;
    /**
     * Free-form values by key; nothing enforces their types, so readers must cast each value.
     */
    public Map<String, Object> extras;

    public String getUid() {
        return uid;
    }

    public String getSid() {
        return sid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setRegFrom(int regFrom) {
        this.regFrom = regFrom;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setHeadPic(String headPic) {
        this.headPic = headPic;
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    public int getTempUnit() {
        return tempUnit;
    }

    public void setTempUnit(int tempUnit) {
        this.tempUnit = tempUnit;
    }

    public void setDataVersion(int dataVersion) {
        this.dataVersion = dataVersion;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    /**
     * Shallow copy: the extras map is shared with the original, so editing its entries affects
     * both users. The string fields are immutable, so the other fields stay independent.
     */
    @Override
    public User clone() {
        try {
            return (User) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because User implements Cloneable; wrapping keeps the checked
            // exception out of the signature.
            throw new AssertionError(e);
        }
    }
}
