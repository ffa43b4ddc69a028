package com.tuya.smart.interior.api;

import com.tuya.smart.home.sdk.api.IHomeCacheManager;
import com.tuya.smart.home.sdk.api.ITuyaHome;
import com.tuya.smart.home.sdk.api.ITuyaHomeManager;
import com.tuya.smart.home.sdk.api.ITuyaHomeRelation;

public interface ITuyaHomePlugin {
    IHomeCacheManager getHomeCache();

    ITuyaHomeManager getHomeManagerInstance();

    ITuyaHomeRelation getRelationInstance();

    ITuyaHome newHomeInstance(long homeId);
}
