/*
 * Registered as the ITuyaGeoFenceOperatePlugin component; its only work is handing out the shared
 * geofence operator.
 */
package com.tuya.sdk.geofence;

import android.app.Application;

import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.smart.components.annotation.TuyaComponentsService;
import com.tuya.smart.interior.api.ITuyaGeoFenceOperatePlugin;
import com.tuya.smart.sdk.api.ITuyaGeoFenceOperate;

/**
 * Hands out the geofences registered on this device (Play services geofencing).
 */
@TuyaComponentsService(value = ITuyaGeoFenceOperatePlugin.class)
public class TuyaGeoFenceOperatePlugin extends AbstractComponentService implements ITuyaGeoFenceOperatePlugin {

    @Override
    public ITuyaGeoFenceOperate getGeoFenceOperateInstance() {
        return TuyaGeoFenceOperate.getInstance();
    }

    /**
     * Declares no dependencies and does no work at init; the operator comes from its own
     * getInstance.
     */
    @Override
    public void dependencies() {

    }

    @Override
    public void init(Application application) {

    }
}
