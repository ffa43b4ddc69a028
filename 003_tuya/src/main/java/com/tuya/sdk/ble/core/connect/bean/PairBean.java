/*
 * Holds the state gathered while pairing one BLE device, such as its identity, keys, server auth
 * data, version strings and flags, all in public mutable fields that are assigned directly with no
 * checks.
 */
package com.tuya.sdk.ble.core.connect.bean;

import android.text.TextUtils;

import java.util.Map;

public class PairBean {
    public boolean directly;
    public String address;
    public String devId;
    public String oldDevId;
    public boolean isForce = false;
    public String uuid;
    public String productId;
    public String devName;
    public boolean isBind;
    public boolean isShare;
    public String loginKey;
    public byte[] srand;
    public String authKey;
    public String serverAuthKey;
    public boolean newAuthKey = false;
    public boolean needCheckActivator = false;
    public int deviceType;
    public Map<String, Object> params;

    public String pv;
    public String dv;
    public String mv;

    public boolean isPaired = false;

    public PairBean() {
    }

    /**
     * Returns true when isPaired is false or any of devId, loginKey, uuid or productId is null or
     * empty; it returns false only when pairing is marked done and all four strings are non-empty.
     */
    public boolean isNoConfig() {
        return !isPaired || TextUtils.isEmpty(devId) || TextUtils.isEmpty(loginKey) || TextUtils.isEmpty(uuid)
                || TextUtils.isEmpty(productId);
    }
}
