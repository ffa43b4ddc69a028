/*
 * Callback contract that takes one DeviceInfoEvent per onEventMainThread call.
 */
package com.tuya.sdk.bluetooth;

public interface DeviceInfoMainThreadListener {
    void onEventMainThread(DeviceInfoEvent event);
}
