/*
 * Declares one callback that takes a mesh id and an array of device ids.
 */
package com.tuya.smart.lighting.sdk.api;

public interface IDeviceGroupJoinListener {
    void onJoinGroupSuccess(long meshId, String[] devIds);
}
