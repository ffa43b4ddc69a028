package com.tuya.sdk.user.bean;

import java.io.Serializable;

/**
 * The key that the password check answers; it authorises the account withdrawal.
 */
public class KeyBean implements Serializable {

    /**
     * Public as well as behind accessors; nothing checks for null or empty.
     */
    public String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
