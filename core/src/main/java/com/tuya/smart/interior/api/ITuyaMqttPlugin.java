package com.tuya.smart.interior.api;

import com.tuya.smart.android.mqtt.ITuyaMqttChannel;

/**
 * The MQTT plugin: the channel to the devices through the cloud's broker.
 */
public interface ITuyaMqttPlugin {
    /**
     * Same channel type as ITuyaDevicePlugin.getMqttChannelInstance.
     */
    ITuyaMqttChannel getMqttServerInstance();
}
