package com.tuya.smart.android.config.bean;

/**
 * A device that reported a pairing error with the token.
 */
public class ConfigErrorRespBean {
    public String id;
    public String errorCode;
    public String errorMsg;
}
