/*
 * Holds the device id, group id and home id for one panel, and is built only through the nested
 * Builder because the constructor is private. The Builder defaults the group id to -1, so a config
 * with no group set is a device panel. getPanelType returns GROUP_PANEL when the group id is above
 * 0 and SMART_PANEL otherwise, for example 5 gives GROUP_PANEL and -1 or 0 gives SMART_PANEL. It
 * computes the type on the first call and caches it in mType.
 */
package com.tuya.sdk.panel.common.config;

/**
 * 面板配置信息
 */

public class PanelConfig {

    private String mDeviceID;
    private long mGroupID;
    private long mHomeId;
    private Integer mType;

    private PanelConfig(String deviceID, long groupID, long homeId) {
        mDeviceID = deviceID;
        mGroupID = groupID;
        mHomeId = homeId;
    }


    public int getPanelType() {
        if (mType == null) {
            if (mGroupID > 0) {
                mType = PanelType.GROUP_PANEL;
            } else {
                mType = PanelType.SMART_PANEL;
            }
        }
        return mType;
    }

    public String getDeviceID() {
        return mDeviceID;
    }

    public long getGroupID() {
        return mGroupID;
    }

    public long getHomeId() {
        return mHomeId;
    }

    public static class Builder {

        String mDeviceID;
        long mGroupID = -1;
        long mHomeId;

        public Builder setDeviceID(String deviceID) {
            mDeviceID = deviceID;
            return this;
        }

        public Builder setGroupID(long groupID) {
            mGroupID = groupID;
            return this;
        }

        public long getHomeId() {
            return mHomeId;
        }

        public Builder setHomeId(long mHomeId) {
            this.mHomeId = mHomeId;
            return this;
        }

        public PanelConfig build() {
            return new PanelConfig(mDeviceID, mGroupID, mHomeId);
        }

    }
}
