/*
 * Holds a device's id, name and icon with its error code and message.
 */
package com.tuya.smart.android.ble.api;

public class ConfigErrorBean {
    public String devId;
    public String name;
    public String iconUrl;
    public String errorCode;
    public String errorMsg;
}
