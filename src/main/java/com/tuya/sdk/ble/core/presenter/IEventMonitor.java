/*
 * Lets a monitor release its registrations when it is torn down.
 */
package com.tuya.sdk.ble.core.presenter;

public interface IEventMonitor {
    void onDestroy();
}
