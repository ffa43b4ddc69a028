/*
 * Callbacks for a connection's failure with a code and message, its success, or a disconnect, each
 * keyed by MAC.
 */
package com.tuya.sdk.bluetooth;

public interface ConnectActionListener {

    void onConnectFailed(String mac, int code, String msg);

    void onConnectSuccess(String mac);

    void onDisconnected(String mac);

}
