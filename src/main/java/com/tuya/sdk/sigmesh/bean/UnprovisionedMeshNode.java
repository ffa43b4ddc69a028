/*
 * Collects, for each device being provisioned, the values that each provisioning step produces so
 * that later steps can read them: the public keys, the ECDH secret, the random, the confirmation,
 * the authentication value and the salt, then the address and keys the device is sent. Once
 * provisioning ends, ProvisionedMeshNode's constructor copies the identity, address and key fields
 * out of it.
 */
package com.tuya.sdk.sigmesh.bean;

import java.util.UUID;

/**
 * A device during provisioning: its UUID and the values the provisioning steps exchange.
 */
public class UnprovisionedMeshNode {

    /**
     * The only value fixed at creation; every other field starts null or zero and is filled by
     * setters.
     */
    private final UUID deviceUuid;
    private String nodeName;
    private String nodeMac;
    private byte[] unicastAddress;
    private byte[] networkKey;
    /**
     * This class has no setters for keyIndex or ivIndex, so every instance reports key index 0 and
     * four zero IV index bytes.
     */
    private int keyIndex;
    private byte[] ivIndex = new byte[4];
    private byte[] deviceKey;
    private byte[] provisionerPublicKeyXY;
    private byte[] provisioneePublicKeyXY;
    private byte[] sharedECDHSecret;
    private byte[] provisionerRandom;
    private byte[] provisioneeConfirmation;
    private byte[] authenticationValue;
    private byte[] provisioningSalt;

    public UnprovisionedMeshNode(UUID deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public UUID getDeviceUuid() {
        return deviceUuid;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeMac() {
        return nodeMac;
    }

    public void setNodeMac(String nodeMac) {
        this.nodeMac = nodeMac;
    }

    public byte[] getUnicastAddress() {
        return unicastAddress;
    }

    public void setUnicastAddress(byte[] unicastAddress) {
        this.unicastAddress = unicastAddress;
    }

    /**
     * Getters hand back the stored arrays themselves, so a caller that changes one changes this
     * node's value too.
     */
    public byte[] getNetworkKey() {
        return networkKey;
    }

    public void setNetworkKey(byte[] networkKey) {
        this.networkKey = networkKey;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    /**
     * This same four-byte array is shared with every ProvisionedMeshNode built from this node.
     */
    public byte[] getIvIndex() {
        return ivIndex;
    }

    public byte[] getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(byte[] deviceKey) {
        this.deviceKey = deviceKey;
    }

    public byte[] getProvisionerPublicKeyXY() {
        return provisionerPublicKeyXY;
    }

    public void setProvisionerPublicKeyXY(byte[] provisionerPublicKeyXY) {
        this.provisionerPublicKeyXY = provisionerPublicKeyXY;
    }

    public byte[] getProvisioneePublicKeyXY() {
        return provisioneePublicKeyXY;
    }

    public void setProvisioneePublicKeyXY(byte[] provisioneePublicKeyXY) {
        this.provisioneePublicKeyXY = provisioneePublicKeyXY;
    }

    public byte[] getSharedECDHSecret() {
        return sharedECDHSecret;
    }

    public void setSharedECDHSecret(byte[] sharedECDHSecret) {
        this.sharedECDHSecret = sharedECDHSecret;
    }

    public byte[] getProvisionerRandom() {
        return provisionerRandom;
    }

    public void setProvisionerRandom(byte[] provisionerRandom) {
        this.provisionerRandom = provisionerRandom;
    }

    public byte[] getProvisioneeConfirmation() {
        return provisioneeConfirmation;
    }

    public void setProvisioneeConfirmation(byte[] provisioneeConfirmation) {
        this.provisioneeConfirmation = provisioneeConfirmation;
    }

    public byte[] getAuthenticationValue() {
        return authenticationValue;
    }

    public void setAuthenticationValue(byte[] authenticationValue) {
        this.authenticationValue = authenticationValue;
    }

    /** s1(ConfirmationSalt || RandomProvisioner || RandomDevice), once the randoms are checked. */
    public byte[] getProvisioningSalt() {
        return provisioningSalt;
    }

    public void setProvisioningSalt(byte[] provisioningSalt) {
        this.provisioningSalt = provisioningSalt;
    }
}
