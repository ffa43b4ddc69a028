/*
 * Callback for connection state strings; ConnectImpl sends CONNECTED, DISCONNECT or CONNECT_BREAK
 * with the device address.
 */
package com.tuya.sdk.bluetooth;

public interface ConnectStateListener {

    /**
     * 连接状态回调
     */
    void onStateChanged(String mac, String state);
}
