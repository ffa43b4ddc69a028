/*
 * Callback contract that takes one ConnectEvent per onEvent call.
 */
package com.tuya.sdk.bluetooth;

public interface ConnectEventListener {
    void onEvent(ConnectEvent event);
}
