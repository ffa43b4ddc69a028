package com.tuya.smart.android.device;

/**
 * The device network layer's types.
 */
public class TuyaNetworkInterface {

    /**
     * The protocol version of a device's AP-config datagrams.
     */
    public enum ProtocolVersion {
    }
}
