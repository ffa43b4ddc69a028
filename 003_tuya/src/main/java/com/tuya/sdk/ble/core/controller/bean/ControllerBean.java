/*
 * Carries the settings a BLE controller needs for one device and is built only through its nested
 * Builder. The caller sets fields on the Builder in any order and then calls build, which copies
 * them into a new bean and derives isPaired from devId. The srand, authKey, serverAuthKey,
 * newAuthKey and version fields are not set by the Builder; they keep their defaults until code
 * assigns them on the built bean.
 */
package com.tuya.sdk.ble.core.controller.bean;

import android.text.TextUtils;

import java.util.Map;

public class ControllerBean {
    public boolean directly;
    public boolean isForce = false;
    public String address;
    public int deviceType;
    public String loginKey;
    public String devId;
    public String oldDevId;
    public String uuid;
    public String productId;
    public String devName;
    public boolean isPaired;
    public boolean isBind;
    public boolean isShare;
    public byte[] srand;
    public String authKey;
    public String serverAuthKey;
    public boolean newAuthKey = false;
    public Map<String, Object> params;

    public String pv;
    public String dv;
    public String mv;

    /**
     * Private, so build() is the only way to create an instance; the params map is assigned by
     * reference, so later changes to it through the Builder are seen by the bean.
     */
    private ControllerBean(Builder builder) {
        directly = builder.directly;
        isForce = builder.isForce;
        address = builder.address;
        deviceType = builder.deviceType;
        loginKey = builder.loginKey;
        devId = builder.devId;
        // Paired state is derived, not passed in: a null or empty devId gives false, and any
        // non-empty value, for example a devId of "abc", gives true.
        isPaired = !TextUtils.isEmpty(builder.devId);
        uuid = builder.uuid;
        productId = builder.productId;
        devName = builder.devName;
        // Starts as an empty string rather than null whatever the Builder holds, since the Builder
        // has no oldDevId setter.
        oldDevId = "";
        isBind = builder.isBind;
        isShare = builder.isShare;
        params = builder.params;
    }

    /**
     * Each setter stores its value and returns the same Builder so calls can be chained; unset
     * booleans default to false, deviceType to 0 and references to null.
     */
    public static class Builder {
        public boolean directly;
        public boolean isForce;
        public String address;
        public int deviceType;
        public String loginKey;
        public String devId;
        public String uuid;
        public String productId;
        public String devName;
        public boolean isBind;
        public boolean isShare;
        public Map<String, Object> params;

        public Builder() {
        }

        public Builder directly(boolean val) {
            directly = val;
            return this;
        }

        public Builder isForce(boolean val) {
            isForce = val;
            return this;
        }

        public Builder address(String val) {
            address = val;
            return this;
        }

        public Builder deviceType(int val) {
            deviceType = val;
            return this;
        }

        public Builder loginKey(String val) {
            loginKey = val;
            return this;
        }

        public Builder devId(String val) {
            devId = val;
            return this;
        }

        public Builder uuid(String val) {
            uuid = val;
            return this;
        }

        public Builder productId(String val) {
            productId = val;
            return this;
        }

        public Builder devName(String val) {
            devName = val;
            return this;
        }

        public Builder isBind(boolean val) {
            isBind = val;
            return this;
        }

        public Builder isShare(boolean val) {
            isShare = val;
            return this;
        }

        public Builder params(Map<String, Object> val) {
            params = val;
            return this;
        }

        /**
         * Each call makes a new bean from the Builder's current values, so one Builder can produce
         * several beans.
         */
        public ControllerBean build() {
            return new ControllerBean(this);
        }
    }
}
