package com.tuya.smart.android.user.bean;

import java.util.Map;

/**
 * The logged-in user as the cloud answers it.
 */
public class User {
    public String uid;
    public String sid;
    public String username;
    public String nickName;
    public String phoneCode;
    public String mobile;
    public String email;
    public String headPic;
    public String timezoneId;
    public int tempUnit;
    public int dataVersion;
    public Map<String, Object> extras;

    public String getUid() {
        return uid;
    }

    public String getSid() {
        return sid;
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

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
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
}
