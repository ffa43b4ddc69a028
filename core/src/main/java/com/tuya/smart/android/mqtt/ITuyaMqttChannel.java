package com.tuya.smart.android.mqtt;

import com.tuya.smart.sdk.api.IResultCallback;

import java.util.Map;

/**
 * The MQTT channel: messages to devices and the listeners of all that arrive.
 */
public interface ITuyaMqttChannel {
    void registerMqttRetainChannelListener(ITuyaMqttRetainChannelListener listener);

    void unRegisterMqttRetainChannelListener(ITuyaMqttRetainChannelListener listener);

    void subscribe(String topic, IResultCallback callback);

    void sendDeviceMqttMessage(String devId, Map<String, Object> data, int protocol, IResultCallback callback);
}
