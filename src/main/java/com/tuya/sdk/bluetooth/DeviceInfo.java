package com.tuya.sdk.bluetooth;

/**
 * What a device reports of itself when asked for its info (from DeviceInfoRep).
 */
public class DeviceInfo {
    /**
     * Unset fields stay null, 0 or false.
     */
    public String deviceVersion;
    public String protocolVersion;
    public int flag;
    public boolean isBind;
    public boolean newAuthKey;
    public String hardwareVersion;
    public String authKey;
    public String devId;
    public String mcuVersion;
    public String mcuHardVersion;
    public boolean needBeaconKey;
    public boolean plugPlayFlag;
    public String zigbeeMac;
}
