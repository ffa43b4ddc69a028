/*
 * Callback contract that takes one DeviceListEvent per onEvent call.
 */
package com.tuya.sdk.bluetooth;

public interface DeviceListListener {
    void onEvent(DeviceListEvent event);
}
