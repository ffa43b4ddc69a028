/*
 * Holds a single resource code string for a user permission.
 */
package com.tuya.smart.lighting.sdk.bean;

public class UserPermissionBean {
    public String resourceCode;

    public String getResourceCode() {
        return resourceCode;
    }

    public void setResourceCode(String resourceCode) {
        this.resourceCode = resourceCode;
    }
}
