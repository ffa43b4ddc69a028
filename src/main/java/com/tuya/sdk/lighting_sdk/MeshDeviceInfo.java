/*
 * Mutable bean for one mesh device: display name, numeric id, device id, local key, integer
 * category, MAC address and device key, each a public field with a matching getter and setter and
 * no validation.
 */
package com.tuya.sdk.lighting_sdk;

public class MeshDeviceInfo {
    public String name;
    /**
     * A long separate from the string devId; the two are set independently and nothing here ties
     * them together.
     */
    public long id;
    public String devId;
    public String localKey;
    public int category;
    public String mac;
    public String devKey;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getLocalKey() {
        return localKey;
    }

    public void setLocalKey(String localKey) {
        this.localKey = localKey;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDevKey() {
        return devKey;
    }

    public void setDevKey(String devKey) {
        this.devKey = devKey;
    }
}
