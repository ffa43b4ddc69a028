/*
 * Holds one provisioned node's identity and keys, built either from a finished
 * UnprovisionedMeshNode or from known values by createDefaultMeshNode; setters let later steps
 * fill in what a constructor left empty.
 */
package com.tuya.sdk.sigmesh.bean;

/**
 * A node that is part of the mesh: its name and MAC, unicast address and the network, device and
 * application keys it was given.
 */
public class ProvisionedMeshNode {

    private String nodeName;
    private String nodeMac;
    private String meshName;
    private byte[] unicastAddress;
    private byte[] networkKey;
    private byte[] deviceKey;
    private byte[] appKey;
    private int keyIndex;
    /**
     * Four IV index bytes, all zero until a constructor replaces the array.
     */
    private byte[] ivIndex = new byte[4];

    public ProvisionedMeshNode() {
    }

    /** The node that a finished provisioning leaves: the keys and address it was sent. */
    public ProvisionedMeshNode(UnprovisionedMeshNode node) {
        // Arrays are assigned, not copied, so this node shares its byte arrays with the
        // unprovisioned node; the app key and mesh name are not taken from it and stay null.
        this.nodeName = node.getNodeName();
        this.nodeMac = node.getNodeMac();
        this.unicastAddress = node.getUnicastAddress();
        this.networkKey = node.getNetworkKey();
        this.keyIndex = node.getKeyIndex();
        this.ivIndex = node.getIvIndex();
        this.deviceKey = node.getDeviceKey();
    }

    public static ProvisionedMeshNode createDefaultMeshNode(String nodeName, String nodeMac, String meshName,
                                                            int unicastAddress, byte[] deviceKey, byte[] appKey) {
        ProvisionedMeshNode node = new ProvisionedMeshNode();
        node.nodeName = nodeName;
        node.nodeMac = nodeMac;
        node.meshName = meshName;
        // The address is kept as two big-endian bytes: 0x0105 becomes {0x01, 0x05}, and any bits
        // above the low 16 are dropped.
        node.unicastAddress = new byte[]{(byte) ((unicastAddress >> 8) & 0xFF), (byte) (unicastAddress & 0xFF)};
        // The network key, key index and IV index keep their defaults here: null, 0 and four zero
        // bytes.
        node.deviceKey = deviceKey;
        node.appKey = appKey;
        return node;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getNodeMac() {
        return nodeMac;
    }

    public void setNodeMac(String nodeMac) {
        this.nodeMac = nodeMac;
    }

    public String getMeshName() {
        return meshName;
    }

    public byte[] getUnicastAddress() {
        return unicastAddress;
    }

    public void setUnicastAddress(byte[] unicastAddress) {
        this.unicastAddress = unicastAddress;
    }

    public byte[] getNetworkKey() {
        return networkKey;
    }

    public void setNetworkKey(byte[] networkKey) {
        this.networkKey = networkKey;
    }

    public byte[] getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(byte[] deviceKey) {
        this.deviceKey = deviceKey;
    }

    public byte[] getAppKey() {
        return appKey;
    }

    public void setAppKey(byte[] appKey) {
        this.appKey = appKey;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public byte[] getIvIndex() {
        return ivIndex;
    }
}
