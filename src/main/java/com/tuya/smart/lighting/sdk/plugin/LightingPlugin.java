/*
 * Exposes, as the ILightingPlugin component service, the area cache, the area relation manager and
 * an area cache dispose manager. The first two come from getInstance() calls in lighting_sdk. The
 * dispose manager is fetched from the ITuyaHomePlugin service through PluginManager each time it
 * is asked for. All lifecycle hooks, including onDestroy, are empty.
 */
package com.tuya.smart.lighting.sdk.plugin;

import android.app.Application;

import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.lighting_sdk.AreaCache;
import com.tuya.sdk.lighting_sdk.AreaRelationManager;
import com.tuya.smart.components.annotation.TuyaComponentsService;
import com.tuya.smart.interior.api.ILightingPlugin;
import com.tuya.smart.interior.api.ITuyaHomePlugin;
import com.tuya.smart.lighting.sdk.api.IAreaReleationManager;
import com.tuya.smart.lighting.sdk.api.ITuyaAreaCache;
import com.tuya.smart.sdk.api.area.ITuyaLightingAreaCacheDisposeManager;

@TuyaComponentsService(ILightingPlugin.class)
public class LightingPlugin extends AbstractComponentService implements ILightingPlugin {
    @Override
    public void dependencies() {

    }

    @Override
    public void init(Application app) {

    }

    @Override
    public void onDestroy() {

    }

    public ITuyaAreaCache getAreaCacheInstance() {
        return AreaCache.getInstance();
    }

    @Override
    public IAreaReleationManager getAreaReleationManagerInstance() {
        return AreaRelationManager.getInstance();
    }

    @Override
    public ITuyaLightingAreaCacheDisposeManager getAreaDisposeInstance() {
        // This relies on ITuyaHomePlugin being available from PluginManager at call time, since
        // dependencies() here declares nothing. The lookup is repeated on every call.
        return PluginManager.service(ITuyaHomePlugin.class).getAreaCacheDisposeManager();
    }
}
