/*
 * Looks up the user plugin once, when the class loads, and returns its user instance, or null if
 * no plugin was found.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.api.ITuyaUserPlugin;
import com.tuya.smart.sdk.api.ITuyaUser;

public class TuyaUserHolder {

    public static final ITuyaUserPlugin userPlugin = PluginManager.service(ITuyaUserPlugin.class);

    public static ITuyaUser getUser() {
        return userPlugin == null ? null : userPlugin.getUserInstance();
    }

}
