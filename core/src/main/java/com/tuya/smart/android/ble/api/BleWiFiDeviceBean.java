package com.tuya.smart.android.ble.api;

/**
 * What a BLE or BLE+Wi-Fi device tells in pairing, sent to the cloud to register it.
 */
public class BleWiFiDeviceBean {
    public String devId;
    public String encryptedAuthKey;
    public String productKey;
    public String productKeyStr;
    public String softVer;
    public String protocolVer;
    public String baselineVer;
    public String cadVer;
    public String cdVer;
    public int devAttribute;
    public int packetMaxSize;
    public boolean needBeaconKey;
    public boolean needSchema;
    public boolean modulesOnline;
    public int modulesOtaChannel;
    public String modulesSoftVer;
    public boolean optionsIsFK;
    public int optionsOtaChannel;
    public String optionsUdf;
}
