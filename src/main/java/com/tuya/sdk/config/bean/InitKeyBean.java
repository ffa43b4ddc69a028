/*
 * Carries one key string, reachable through a public field or its getter and setter.
 */
package com.tuya.sdk.config.bean;

public class InitKeyBean {

    public String initKey;

    public String getInitKey() {
        return initKey;
    }

    public void setInitKey(String initKey) {
        this.initKey = initKey;
    }
}
