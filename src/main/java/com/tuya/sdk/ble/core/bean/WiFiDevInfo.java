/*
 * Plain mutable holder for a device's identity, protocol, version and OTA details; it has no
 * behaviour, and every field keeps its Java default (null, 0 or false) until a caller sets it.
 */
package com.tuya.sdk.ble.core.bean;

public class WiFiDevInfo {

    public String hid;
    public String uuid;

    public String protocolVer;

    public int devAttribute;
    public int packetMaxSize;

    public String optionsUdf;

    public boolean optionsIsFK;
    public int optionsOtaChannel;

    public String baselineVer;
    public String cadVer;
    public String cdVer;

    public String modulesSoftVer;
    public boolean modulesOnline;
    public int modulesOtaChannel;

    public boolean needSchema;

    public String devId;
    public String productKey;
    public String softVer;
    public String productKeyStr;

}
