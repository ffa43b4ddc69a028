package com.tuya.smart.interior.device;

/**
 * Gets the MQTT messages of one protocol, read into the bean class it was registered with.
 */
public interface IDeviceMqttProtocolListener<T> {
    /**
     * Gets the message already read into T, the class given at registration.
     */
    void onResult(T bean);
}
