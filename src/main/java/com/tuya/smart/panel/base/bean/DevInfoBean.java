/*
 * Exposes device details that may arrive either as set fields or in a loose extension map. uuid,
 * mac and ip prefer their own field when it is non-empty and otherwise read the map, while devId,
 * network name and signal strength come only from the map. Getters return Object because map
 * values are untyped, and each returns null when neither source has a value.
 */
package com.tuya.smart.panel.base.bean;

import android.text.TextUtils;

import java.util.HashMap;

public class DevInfoBean {

    private String uuid;
    /**
     * May be null; every map-backed getter checks for that and then returns null.
     */
    private HashMap<String, Object> extProperties;
    /**
     * Keys used to read the extension map.
     */
    private static final String S_DEV_UUID = "uuid";
    private static final String S_DEVID = "devId";
    private static final String S_MAC = "mac";
    private static final String S_DEV_IP = "ip";
    private static final String S_DEV_NET_NAME = "netName";
    private static final String S_DEV_STRENGTH = "netStrength";
    private String ip;
    private String mac;

    public Object getUuid() {
        // A null or "" uuid both fall through to the map, for example a null field with the map
        // holding "uuid" returns that map entry.
        if (!TextUtils.isEmpty(uuid))
            return uuid;
        if (extProperties != null) {
            return extProperties.get(S_DEV_UUID);
        } else {
            return null;
        }
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public HashMap<String, Object> getExtProperties() {
        return extProperties;
    }

    public void setExtProperties(HashMap<String, Object> extProperties) {
        this.extProperties = extProperties;
    }


    /**
     * There is no devId field, so only the map supplies this value.
     */
    public Object getDevId() {
        if (extProperties != null) {
            return extProperties.get(S_DEVID);
        } else {
            return null;
        }
    }

    public Object getMac() {
        if (!TextUtils.isEmpty(mac))
            return mac;
        if (extProperties != null) {
            return extProperties.get(S_MAC);
        } else {
            return null;
        }
    }

    /**
     * Unlike getIp, which returns the raw field, this falls back to the map's "ip" entry when the
     * field is null or empty.
     */
    public Object getDevIp() {
        if (!TextUtils.isEmpty(ip))
            return ip;
        if (extProperties != null) {
            return extProperties.get(S_DEV_IP);
        } else {
            return null;
        }
    }

    public Object getDevNetName() {
        if (extProperties != null) {
            return extProperties.get(S_DEV_NET_NAME);
        } else {
            return null;
        }
    }


    /**
     * Returned exactly as stored in the map, with no conversion to a number.
     */
    public Object getDevStrength() {
        if (extProperties != null) {
            return extProperties.get(S_DEV_STRENGTH);
        } else {
            return null;
        }
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
