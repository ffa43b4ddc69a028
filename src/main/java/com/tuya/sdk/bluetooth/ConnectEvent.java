/*
 * Immutable record of a connection change: a token, whether the link is up, the address and the
 * device id. The constructor takes token, connected, address, deviceId, an order different from
 * the field declarations.
 */
package com.tuya.sdk.bluetooth;

public class ConnectEvent {
    public final String token;
    public final boolean connected;
    public final String address;
    public final String deviceId;

    public ConnectEvent(String token, boolean connected, String address, String deviceId) {
        this.token = token;
        this.address = address;
        this.connected = connected;
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean getConnected() {
        return connected;
    }

    public String getAddress() {
        return address;
    }

    public String getToken() {
        return token;
    }
}
