/*
 * Adds a geofence from a LocationInfo and an int transition type, removes one by id or all at
 * once, bulk-adds TuyaGeoFence entries and counts them.
 */
package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.bean.LocationInfo;
import com.tuya.smart.sdk.bean.TuyaGeoFence;

import java.util.List;

/**
 * Geofences registered on this device.
 */
public interface ITuyaGeoFenceOperate {

    void addGeoFence(int transitionType, LocationInfo locationInfo, OnTuyaGeoFenceStatusListener listener);

    void removeGeoFence(String fenceId, OnTuyaGeoFenceStatusListener listener);

    void removeAllGeoFence(OnTuyaGeoFenceStatusListener listener);

    /**
     * Unlike the other changes, this takes no listener and reports no outcome.
     */
    void addAllGeoFence(List<TuyaGeoFence> list);

    int getGeoFenceCount();
}
