/*
 * Hands out an IAreaReleationManager and an ITuyaLightingAreaCacheDisposeManager through
 * no-argument getters, plus an argument-free onDestroy hook.
 */
package com.tuya.smart.interior.api;

import com.tuya.smart.lighting.sdk.api.IAreaReleationManager;
import com.tuya.smart.sdk.api.area.ITuyaLightingAreaCacheDisposeManager;

public interface ILightingPlugin {
    IAreaReleationManager getAreaReleationManagerInstance();

    ITuyaLightingAreaCacheDisposeManager getAreaDisposeInstance();

    void onDestroy();
}
