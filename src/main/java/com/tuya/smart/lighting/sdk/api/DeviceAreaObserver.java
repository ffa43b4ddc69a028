/*
 * An observer told that a list of device ids moved to an area, given the area's name and id.
 */
package com.tuya.smart.lighting.sdk.api;

import java.util.List;

public interface DeviceAreaObserver {
    void onDeviceAreaChanged(List<String> devIds, String areaName, long areaId);
}
