package com.tuya.smart.android.mqtt;

/**
 * Gets every message that arrives on the MQTT channel.
 */
public interface ITuyaMqttRetainChannelListener {
    void onMessageReceived(MqttMessageBean bean);
}
