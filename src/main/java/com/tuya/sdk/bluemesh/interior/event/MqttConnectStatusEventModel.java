package com.tuya.sdk.bluemesh.interior.event;

/**
 * The MQTT connection came up or went down.
 */
public class MqttConnectStatusEventModel {

    private final boolean connect;

    public MqttConnectStatusEventModel(boolean connect) {
        this.connect = connect;
    }

    /**
     * True when the connection came up, false when it went down.
     */
    public boolean isConnect() {
        return connect;
    }
}
