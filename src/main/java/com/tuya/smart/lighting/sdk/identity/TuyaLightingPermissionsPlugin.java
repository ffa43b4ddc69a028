/*
 * Exposes, as the ILightingPermissionsPlugin component service, the user's lighting permissions
 * object; it keeps no state, declares no dependencies and has an empty init.
 */
package com.tuya.smart.lighting.sdk.identity;

import android.app.Application;

import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.sdk.lighting_sdk.LightingPermissionManager;
import com.tuya.smart.components.annotation.TuyaComponentsService;
import com.tuya.smart.interior.api.ILightingPermissionsPlugin;
import com.tuya.smart.lighting.sdk.api.ILightingPermissions;

@TuyaComponentsService(ILightingPermissionsPlugin.class)
public class TuyaLightingPermissionsPlugin extends AbstractComponentService implements ILightingPermissionsPlugin {
    @Override
    public void dependencies() {

    }

    @Override
    public void init(Application app) {

    }

    @Override
    public ILightingPermissions getUserPermissions() {
        // Unlike the factory plugins, this calls no constructor; the object comes from
        // LightingPermissionManager.getInstance().
        return LightingPermissionManager.getInstance();
    }

}
