package com.tuya.sdk.bluemesh.interior.event;

/**
 * Event-bus subscriber of {@link MqttConnectStatusEventModel}.
 */
public interface MqttConnectStatusEvent {
    /**
     * Receives each change of the MQTT connection, up or down.
     */
    void onEventMainThread(MqttConnectStatusEventModel model);
}
