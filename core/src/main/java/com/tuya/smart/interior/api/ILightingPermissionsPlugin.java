/*
 * Declares one accessor that yields the ILightingPermissions object for user permissions.
 */
package com.tuya.smart.interior.api;

import com.tuya.smart.lighting.sdk.api.ILightingPermissions;

public interface ILightingPermissionsPlugin {
    ILightingPermissions getUserPermissions();
}
