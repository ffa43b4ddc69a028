/*
 * Serves home-level objects through no-argument getters: the home cache, the home manager, the
 * IHomeCacheManager from getRelationInstance and the lighting area cache dispose manager.
 * newHomeInstance alone builds an ITuyaHome from a long home id.
 */
package com.tuya.smart.interior.api;

import com.tuya.smart.home.sdk.api.IHomeCacheManager;
import com.tuya.smart.home.sdk.api.ITuyaHome;
import com.tuya.smart.home.sdk.api.ITuyaHomeCache;
import com.tuya.smart.home.sdk.api.ITuyaHomeManager;
import com.tuya.smart.sdk.api.area.ITuyaLightingAreaCacheDisposeManager;

public interface ITuyaHomePlugin {
    ITuyaHomeCache getHomeCache();

    ITuyaHomeManager getHomeManagerInstance();

    IHomeCacheManager getRelationInstance();

    ITuyaHome newHomeInstance(long homeId);

    ITuyaLightingAreaCacheDisposeManager getAreaCacheDisposeManager();
}
