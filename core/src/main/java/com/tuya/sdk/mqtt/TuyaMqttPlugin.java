/*
 * Exposes the shared MQTT channel singleton as the plugin's server instance, with no setup and no
 * dependencies.
 */
package com.tuya.sdk.mqtt;

import android.app.Application;

import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.smart.android.mqtt.ITuyaMqttChannel;
import com.tuya.smart.interior.api.ITuyaMqttPlugin;

/**
 * The MQTT plugin: hands out the MQTT channel.
 */
public class TuyaMqttPlugin extends AbstractComponentService implements ITuyaMqttPlugin {

    @Override
    public void init(Application application) {
    }

    @Override
    public void dependencies() {
    }

    @Override
    public ITuyaMqttChannel getMqttServerInstance() {
        // Every call returns the same process-wide channel, so topics and listeners registered
        // through any caller are shared.
        return TuyaMqttChannel.getInstance();
    }
}
