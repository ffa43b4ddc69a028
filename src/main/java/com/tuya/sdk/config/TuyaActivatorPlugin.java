/*
 * Hands out the activator entry points for the SDK. getActivatorInstance returns the shared
 * DeviceActivatorHolder, and getActivator returns the lazily created DefaultActivator singleton.
 * newCheckDevAcitveStatusByToken builds a new TokenStatusChecker on every call for the given
 * context, token and listener.
 */
package com.tuya.sdk.config;

import android.app.Application;
import android.content.Context;

import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.sdk.hardware.DefaultActivator;
import com.tuya.sdk.hardware.DeviceActivatorHolder;
import com.tuya.sdk.hardware.TokenStatusChecker;
import com.tuya.smart.home.sdk.api.IActivator;
import com.tuya.smart.home.sdk.api.ITuyaDeviceActivator;
import com.tuya.smart.interior.api.ITuyaDeviceActivatorPlugin;
import com.tuya.smart.interior.config.ICheckDevAcitveStatusByToken;
import com.tuya.smart.interior.config.ICheckDevActiveStatusByTokenListener;

public class TuyaActivatorPlugin extends AbstractComponentService implements ITuyaDeviceActivatorPlugin {
    @Override
    public ITuyaDeviceActivator getActivatorInstance() {
        return DeviceActivatorHolder.getInstance();
    }

    @Override
    public IActivator getActivator() {
        return DefaultActivator.getInstance();
    }

    /**
     * init and dependencies are empty, so the getters need no setup call first.
     */
    @Override
    public void init(Application application) {

    }

    @Override
    public void dependencies() {

    }

    public ICheckDevAcitveStatusByToken newCheckDevAcitveStatusByToken(Context context, String token, ICheckDevActiveStatusByTokenListener listener){
        return new TokenStatusChecker(context,token,listener);
    }
}
