package com.tuya.sdk.bluetooth;

/**
 * What the GATT transport (AppCore) tells the protocol delegate that asked it to connect.
 */
public interface DeviceOperations extends StatusListener {
    /**
     * @param mtu the negotiated MTU; three bytes of it go to the ATT header
     */
    void onConnectSuccess(String mac, int mtu);

    /**
     * With the default MTU of 23, onConnectSuccess leaves 20 bytes of payload per write.
     */
    void onConnectError(int code, String msg);
}
