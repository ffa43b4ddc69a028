package com.tuya.smart.lighting.sdk.bean;

import java.util.List;

/**
 * A lighting user's permissions: main account or not, and the resources granted.
 */
public class UserPermissionData {
    public boolean mainAccount;
    /**
     * Not initialized, so it stays null unless it is set.
     */
    public List<UserPermissionBean> resources;

    public boolean isMainAccount() {
        return mainAccount;
    }

    public List<UserPermissionBean> getResources() {
        return resources;
    }
}
