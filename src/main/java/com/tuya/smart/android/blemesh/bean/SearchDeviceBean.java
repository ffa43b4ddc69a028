/*
 * Holds one mesh node found by a scan as a mutable bean: the platform BluetoothDevice with its MAC
 * string, the advertised mesh name, rssi, the raw scan record and values read from the
 * advertisement, such as vendor id, mesh address, status, version, product id bytes, session key
 * bytes, type and category. Setters store what they are given and getters hand it back unchanged.
 * SigMeshSearchDeviceBean extends it, so a SIG-mesh result can go wherever this type is expected,
 * as in ITuyaBlueMeshActivatorListener.onStepMessage.
 */
package com.tuya.smart.android.blemesh.bean;

import android.bluetooth.BluetoothDevice;

/**
 * A mesh node found by a scan: its Bluetooth device and MAC, the mesh it advertises and what its
 * advertisement tells (vendor, mesh address, status, product, version).
 */
public class SearchDeviceBean {

    private BluetoothDevice device;
    private String macAdress;
    private String meshName;
    private int rssi;
    /**
     * scanRecord keeps the raw advertisement bytes beside the fields read from them; every byte[]
     * getter returns the stored array itself, so a caller that changes it changes the bean.
     */
    private byte[] scanRecord;
    private int vendorId;
    private int meshAddress;
    private int status;
    private String version;
    private byte[] productId;
    private byte[] sessionKey;
    private int type;
    private String category;
    /**
     * meshBeacon stays null, and vendorId, meshAddress, status and type stay 0, until their
     * setters run.
     */
    private MeshBeacon meshBeacon;

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getMacAdress() {
        return macAdress;
    }

    public void setMacAdress(String macAdress) {
        this.macAdress = macAdress;
    }

    public String getMeshName() {
        return meshName;
    }

    public void setMeshName(String meshName) {
        this.meshName = meshName;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public void setMeshAddress(int meshAddress) {
        this.meshAddress = meshAddress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public byte[] getProductId() {
        return productId;
    }

    public void setProductId(byte[] productId) {
        this.productId = productId;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public MeshBeacon getMeshBeacon() {
        return meshBeacon;
    }

    public void setMeshBeacon(MeshBeacon meshBeacon) {
        this.meshBeacon = meshBeacon;
    }
}
