package com.tuya.sdk.user.bean;

import java.io.Serializable;

/**
 * The profile fields sent to and answered by the profile update.
 */
public class UserInfoBean implements Serializable {

    /**
     * Public as well as behind accessors; both paths read and write the same field.
     */
    public String nickname;
    public String headImg;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }
}
