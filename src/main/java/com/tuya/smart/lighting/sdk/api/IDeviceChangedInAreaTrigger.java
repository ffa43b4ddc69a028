/*
 * Declares one callback that takes a list of device ids with the name and id of an area.
 */
package com.tuya.smart.lighting.sdk.api;

import java.util.List;

public interface IDeviceChangedInAreaTrigger {
    void onDeviceAreaChanged(List<String> devIds, String areaName, long areaId);
}
