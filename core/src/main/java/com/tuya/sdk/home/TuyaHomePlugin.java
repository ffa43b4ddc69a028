/*
 * Entry point for home features: one shared relation manager and one shared home manager, a fresh
 * per-home object for each id, and a home cache view that reads the device data manager on every
 * lookup. The area cache disposer is the lighting area cache's singleton. The plugin depends on
 * the device plugin, whose data manager backs the home cache, the per-home objects and the
 * relation manager.
 */
package com.tuya.sdk.home;

import android.app.Application;

import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.sdk.device.TuyaDeviceDataManager;
import com.tuya.sdk.lighting_sdk.AreaCacheManager;
import com.tuya.smart.home.sdk.api.IHomeCacheManager;
import com.tuya.smart.home.sdk.api.ITuyaHome;
import com.tuya.smart.home.sdk.api.ITuyaHomeCache;
import com.tuya.smart.home.sdk.api.ITuyaHomeManager;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaHomePlugin;
import com.tuya.smart.sdk.api.area.ITuyaLightingAreaCacheDisposeManager;

/**
 * The home plugin: the user's homes, each home's detail, and the relations between homes, areas,
 * devices and groups.
 */
public class TuyaHomePlugin extends AbstractComponentService implements ITuyaHomePlugin {
    /**
     * Built with the plugin and returned by every getRelationInstance call, so its device-to-area
     * map is shared by all callers.
     */
    private final HomeRelation relation = new HomeRelation();
    private final TuyaHomeManager homeManager = new TuyaHomeManager();

    @Override
    public void init(Application application) {
    }

    @Override
    public void dependencies() {
        dependsOn(ITuyaDevicePlugin.class);
    }

    @Override
    public ITuyaHomeCache getHomeCache() {
        // A new view per call that keeps no state: each getHome goes to the device data manager
        // and so sees the current cache.
        return new ITuyaHomeCache() {
            @Override
            public HomeBean getHome(long homeId) {
                return TuyaDeviceDataManager.getInstance().getHomeBean(homeId);
            }
        };
    }

    @Override
    public ITuyaHomeManager getHomeManagerInstance() {
        return homeManager;
    }

    @Override
    public IHomeCacheManager getRelationInstance() {
        return relation;
    }

    @Override
    public ITuyaHome newHomeInstance(long homeId) {
        // Holds only the id, so creating one per call is cheap and every instance for the same id
        // reads the same cached home.
        return new TuyaHome(homeId);
    }

    /**
     * The lighting areas' cache (005_tuya), which the lighting plugin hands out through here.
     */
    @Override
    public ITuyaLightingAreaCacheDisposeManager getAreaCacheDisposeManager() {
        return AreaCacheManager.getInstance();
    }
}
