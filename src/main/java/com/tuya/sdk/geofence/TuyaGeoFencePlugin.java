/*
 * Provides the geofence plugin service; the annotation names ITuyaGeoFencePlugin as the interface
 * it serves. It hands out the shared TuyaGeoFenceImpl instance, declares no dependencies and does
 * nothing in init.
 */
package com.tuya.sdk.geofence;

import android.app.Application;

import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.smart.components.annotation.TuyaComponentsService;
import com.tuya.smart.interior.api.ITuyaGeoFencePlugin;
import com.tuya.smart.sdk.api.ITuyaGeoFence;

@TuyaComponentsService(value = ITuyaGeoFencePlugin.class)
public class TuyaGeoFencePlugin extends AbstractComponentService implements ITuyaGeoFencePlugin {

    @Override
    public ITuyaGeoFence getGeoFenceInstance() {
        return TuyaGeoFenceImpl.getInstance();
    }

    @Override
    public void dependencies() {

    }

    @Override
    public void init(Application application) {

    }
}
