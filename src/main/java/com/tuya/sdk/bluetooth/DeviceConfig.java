package com.tuya.sdk.bluetooth;

/**
 * The keys and ids a protocol delegate works with for one device: set from the controller and
 * from the device's info reply, read when the session keys are derived.
 */
public class DeviceConfig {
    /**
     * Nothing has a default: strings and srand stay null and flags false until assigned.
     */
    public String localKey;
    public String authKey;
    public String devId;
    public String pairKey;
    public boolean newAuthKey;
    public byte[] srand;
    public String deviceAuthKey;
    /**
     * Hex of the random IV some security modes start with (the cloud's random, that setDeviceAuth
     * hands in); empty until one is given.
     */
    public String iv;
}
