/*
 * Reports a device's upgrade status as an integer code by device id.
 */
package com.tuya.smart.home.sdk.callback;

public interface ITuyaDeviceUpgradeStatusCallback {
    void onDeviceUpgradeStatus(String devId, int status);
}
