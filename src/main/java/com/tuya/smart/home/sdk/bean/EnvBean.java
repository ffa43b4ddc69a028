package com.tuya.smart.home.sdk.bean;

/**
 * The cloud environment secret that a device needs to join it.
 */
public class EnvBean {
    /**
     * There is no setter, so secket stays null unless it is filled from outside this class.
     */
    public String secket;

    public String getSecket() {
        return secket;
    }
}
