/*
 * Mutable set of pairing inputs for one BLE device, with its flags defaulting to false; its only
 * logic, isNoConfig, tells callers whether the device still needs configuring.
 */
package com.tuya.sdk.ble.core.connect.bean;

import android.text.TextUtils;

import java.util.Map;

public class PairBean {
    public boolean directly = false;
    public boolean isForce = false;
    public String address;
    public byte[] srand;
    public String dv;
    public String pv;
    public String uuid;
    public String productId;
    public boolean newAuthKey = false;
    public boolean needCheckActivator = false;
    public int deviceType;
    public String loginKey;
    public String authKey;
    public String beaconKey;
    public Map<String, Object> params;
    public boolean needBeaconKey = false;
    public String oldDevId;
    public boolean isBind;
    public String devName;
    public boolean isShare;
    public boolean isPaired = false;
    public String mv;
    public String devId;
    public String serverAuthKey;

    /**
     * The || chain stops at the first true check. For example, isPaired true, devId "abc" and
     * loginKey null gives true at the loginKey check, whatever uuid and productId hold.
     */
    public boolean isNoConfig() {
        // configured only when paired and all identifiers are present
        return !isPaired || TextUtils.isEmpty(devId) || TextUtils.isEmpty(loginKey) || TextUtils.isEmpty(uuid) || TextUtils.isEmpty(productId);
    }
}
