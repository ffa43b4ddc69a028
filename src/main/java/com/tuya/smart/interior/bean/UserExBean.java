/*
 * A serializable user record: string identity and contact fields, a timezone id, two int codes, a
 * domain string and an open extras map. Each field is public and mirrored by a plain getter and
 * setter.
 */
package com.tuya.smart.interior.bean;

import java.io.Serializable;
import java.util.Map;

/**
 * The user's profile as the cloud answers it.
 */
public class UserExBean implements Serializable {

    public String username;
    public String nickname;
    public String headPic;
    public String mobile;
    public String email;
    /**
     * Held as an id string and not parsed into a time zone here.
     */
    public String timezoneId;
    /**
     * tempUnit and regFrom are primitive ints, so unset they read 0, and no range is checked here.
     */
    public int tempUnit;
    public int regFrom;
    public String domain;
    /**
     * Values are typed Object, so readers must cast them. For this object to serialize, the map
     * and every value in it must be serializable, or writing throws NotSerializableException.
     */
    public Map<String, Object> extras;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadPic() {
        return headPic;
    }

    public void setHeadPic(String headPic) {
        this.headPic = headPic;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public int getRegFrom() {
        return regFrom;
    }

    public void setRegFrom(int regFrom) {
        this.regFrom = regFrom;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }
}
