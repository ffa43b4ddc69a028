/*
 * Callback contract that takes one DeviceDetailEvent per onEventMainThread call.
 */
package com.tuya.sdk.bluetooth;

public interface DeviceDetailMainThreadListener {
    void onEventMainThread(DeviceDetailEvent event);
}
