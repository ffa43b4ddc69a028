/*
 * A plugin contract that returns an ITuyaDeviceActivator and an IActivator.
 * newCheckDevAcitveStatusByToken builds a start/stop checker from an Android Context, a token
 * string and a listener.
 */
package com.tuya.smart.interior.api;

import android.content.Context;

import com.tuya.smart.home.sdk.api.IActivator;
import com.tuya.smart.home.sdk.api.ITuyaDeviceActivator;
import com.tuya.smart.interior.config.ICheckDevAcitveStatusByToken;
import com.tuya.smart.interior.config.ICheckDevActiveStatusByTokenListener;

public interface ITuyaDeviceActivatorPlugin {
    ITuyaDeviceActivator getActivatorInstance();

    IActivator getActivator();

    ICheckDevAcitveStatusByToken newCheckDevAcitveStatusByToken(Context context, String token, ICheckDevActiveStatusByTokenListener listener);
}
