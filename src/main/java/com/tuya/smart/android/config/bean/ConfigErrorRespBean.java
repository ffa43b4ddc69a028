package com.tuya.smart.android.config.bean;

/**
 * A device that the cloud reports as failed to pair with the token.
 */
public class ConfigErrorRespBean {
    /**
     * Public and unset by default, so null until filled.
     */
    public String id;
}
