/*
 * Registers this class, through the component-service annotation, as the ITuyaUserPlugin service;
 * init and dependencies do nothing, and every request for the user instance returns the shared
 * UserCache singleton.
 */
package com.tuya.sdk.user;

import android.app.Application;

import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.smart.components.annotation.TuyaComponentsService;
import com.tuya.smart.interior.api.ITuyaUserPlugin;
import com.tuya.smart.sdk.api.ITuyaUser;

@TuyaComponentsService(ITuyaUserPlugin.class)
public class TuyaUserPlugin extends AbstractComponentService implements ITuyaUserPlugin {


    @Override
    public void init(Application application) {

    }

    @Override
    public void dependencies() {

    }

    @Override
    public ITuyaUser getUserInstance() {
        // No per-plugin state exists, so repeated calls return the same object that
        // UserCache.getInstance holds.
        return UserCache.getInstance();
    }
}
