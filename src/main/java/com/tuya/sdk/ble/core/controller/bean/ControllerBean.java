/*
 * Carries the settings for controlling one BLE device, created through the nested Builder. Each
 * Builder setter stores its value and appends the field's name to updateFields, so the built bean
 * records which fields a caller set explicitly and which were left at defaults. build passes the
 * values to the private constructor, which derives isPaired from devId and sets oldDevId. Fields
 * that the Builder does not cover, such as srand, authKey, the version strings and the flags, keep
 * their initial values until they are set directly on the bean.
 */
package com.tuya.sdk.ble.core.controller.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ControllerBean {
    public boolean directly;
    public boolean isForce;
    public String address;
    public int deviceType;
    public String loginKey;
    public String devId;
    public String uuid;
    public String productId;
    public String devName;
    public boolean isPaired;
    public boolean isShare;
    public String oldDevId;
    public byte[] srand;
    public boolean newAuthKey;
    public String dv;
    public String pv;
    public String mv;
    public String zigbeeMac="";
    public String authKey;
    public String serverAuthKey;
    public Map<String, Object> params;
    public boolean autoConnect;
    public List<String> updateFields;
    public boolean plugPlayFlag;
    public boolean needBeaconKey;

    /**
     * Private, so instances come only from Builder.build. The updateFields list is stored as
     * passed, so the bean and its builder hold the same list object.
     */
    private ControllerBean(boolean directly, boolean isForce, String address, int deviceType, String loginKey, String devId, String uuid, String productId, String devName, boolean isShare, Map<String, Object> params, boolean autoConnect, List<String> updateFields) {
        this.directly = directly;
        this.isForce = isForce;
        this.address = address;
        this.deviceType = deviceType;
        this.loginKey = loginKey;
        this.devId = devId;
        // A non-null, non-empty devId marks the device as paired: devId "123" gives isPaired true,
        // while null gives false.
        this.isPaired = !TextUtils.isEmpty(devId);
        this.uuid = uuid;
        this.productId = productId;
        this.devName = devName;
        this.oldDevId = "";
        this.isShare = isShare;
        this.params = params;
        this.autoConnect = autoConnect;
        this.updateFields = updateFields;
    }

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
        public boolean isShare;
        public Map<String, Object> params;
        public boolean autoConnect = false;

        /**
         * The list only ever grows. Calling a setter twice adds its name twice:
         * uuid("a").uuid("b") leaves the list as ["uuid", "uuid"] with uuid "b", so consumers may
         * see duplicate names.
         */
        public final List<String> updateFields = new ArrayList<>();

        public Builder directly(boolean directly) {
            this.directly = directly;
            updateFields.add("directly");
            return this;
        }

        public Builder isForce(boolean isForce) {
            this.isForce = isForce;
            updateFields.add("isForce");
            return this;
        }

        public Builder address(String address) {
            this.address = address;
            updateFields.add("address");
            return this;
        }

        public Builder deviceType(int deviceType) {
            this.deviceType = deviceType;
            updateFields.add("deviceType");
            return this;
        }

        public Builder loginKey(String loginKey) {
            this.loginKey = loginKey;
            updateFields.add("loginKey");
            return this;
        }

        public Builder devId(String devId) {
            this.devId = devId;
            updateFields.add("devId");
            return this;
        }

        public Builder uuid(String uuid) {
            this.uuid = uuid;
            updateFields.add("uuid");
            return this;
        }

        public Builder productId(String productId) {
            this.productId = productId;
            updateFields.add("productId");
            return this;
        }

        public Builder devName(String devName) {
            this.devName = devName;
            updateFields.add("devName");
            return this;
        }

        public Builder isShare(boolean isShare) {
            this.isShare = isShare;
            updateFields.add("isShare");
            return this;
        }

        public Builder params(Map<String, Object> params) {
            this.params = params;
            updateFields.add("params");
            return this;
        }

        /**
         * Unlike the other setters, this one has a "set" prefix, but it records "autoConnect" in
         * updateFields the same way.
         */
        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            updateFields.add("autoConnect");
            return this;
        }

        /**
         * Can be called more than once. Every bean built from one builder shares its updateFields
         * list, so setter calls made after build also show up in the lists of beans built earlier.
         */
        public ControllerBean build() {
            return new ControllerBean(directly, isForce, address, deviceType, loginKey, devId, uuid, productId, devName, isShare, params, autoConnect, updateFields);
        }
    }
}
