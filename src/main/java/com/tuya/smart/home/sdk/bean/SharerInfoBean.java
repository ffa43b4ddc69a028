/*
 * A serializable record of three strings: a name, a mobile number and headPic. Each is a public
 * field with a plain getter and setter that adds nothing to direct access.
 */
package com.tuya.smart.home.sdk.bean;

import java.io.Serializable;

/**
 * The user who shared a device.
 */
public class SharerInfoBean implements Serializable {

    public String name;
    public String mobile;
    public String headPic;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
}
