/*
 * Single entry point for area-related observers. It owns one dispatcher per event kind, routes
 * each register and unregister call to the matching one, and exposes the same objects through
 * trigger getters. Code that detects a change calls the trigger. For the setting and device-area
 * dispatchers, each such call is forwarded to every observer registered here. onDestroy empties or
 * releases all four dispatchers at once.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.api.DeviceAreaObserver;
import com.tuya.smart.lighting.sdk.api.IAreaChangedTrigger;
import com.tuya.smart.lighting.sdk.api.IAreaSettingChangedTrigger;
import com.tuya.smart.lighting.sdk.api.IAreaStatusChangedListener;
import com.tuya.smart.lighting.sdk.api.IDeviceChangedInAreaTrigger;
import com.tuya.smart.lighting.sdk.api.ILightingAreaObserverManager;
import com.tuya.smart.lighting.sdk.api.OnAreaChangeObserver;
import com.tuya.smart.lighting.sdk.api.OnAreaSettingChangeObserver;
import com.tuya.smart.sdk.api.area.IAreaListener;

public final class AreaObserverManager implements ILightingAreaObserverManager {
    /**
     * Created eagerly. After onDestroy the same instance remains, and the setting and device-area
     * dispatchers are only cleared, so they accept observers again.
     */
    public static AreaObserverManager INSTANCE = new AreaObserverManager();

    public static AreaObserverManager getInstance () {
        return INSTANCE;
    }

    /**
     * The fields are final, so a trigger a producer obtains once stays the object observers
     * register with for the manager's whole life.
     */
    public final AreaChangeTrigger areaChangeDispatcher = new AreaChangeTrigger();
    public final AreaSettingChangeDispatcher areaSettingDispatcher  = new AreaSettingChangeDispatcher();
    public final DeviceAreaDispatcher deviceAreaDispatcher = new DeviceAreaDispatcher();
    public final AreaStatusMonitor areaStatusMonitor = new AreaStatusMonitor();

    public void registerAreaChangeObserver(OnAreaChangeObserver observer) {
        areaChangeDispatcher.addObserver(observer);
    }

    public void registerAreaSettingChangeObserver(OnAreaSettingChangeObserver observer) {
        areaSettingDispatcher.addObserver(observer);
    }

    public void registerDeviceAreaObserver(DeviceAreaObserver observer) {
        deviceAreaDispatcher.addObserver(observer);
    }

    public void unregisterAreaChangeObserver(OnAreaChangeObserver observer) {
        areaChangeDispatcher.removeObserver(observer);
    }

    public void unregisterAreaSettingChangeObserver(OnAreaSettingChangeObserver observer) {
        areaSettingDispatcher.removeObserver(observer);
    }

    public void unregisterDeviceAreaObserver(DeviceAreaObserver observer) {
        deviceAreaDispatcher.removeObserver(observer);
    }

    public void registerAreaStatusChangedListener(IAreaStatusChangedListener iAreaStatusChangedListener) {
        areaStatusMonitor.addAreaStatusListener(iAreaStatusChangedListener);
    }

    public void unregisterAreaStatusChangedListener(IAreaStatusChangedListener iAreaStatusChangedListener) {
        areaStatusMonitor.removeAreaStatusListener(iAreaStatusChangedListener);
    }

    @Override
    public IAreaChangedTrigger getAreaChangeTrigger() {
        return areaChangeDispatcher;
    }

    @Override
    public IAreaSettingChangedTrigger getAreaSettingChangeTrigger() {
        return areaSettingDispatcher;
    }

    @Override
    public IDeviceChangedInAreaTrigger getDeviceAreaTrigger() {
        return deviceAreaDispatcher;
    }

    /**
     * Unlike the other getters, this exposes the status monitor typed as IAreaListener rather than
     * as a trigger interface.
     */
    public IAreaListener getTuyaAreaStatusMonitor() {
        return areaStatusMonitor;
    }

    /**
     * Tears down all four dispatchers, so registrations made before this call are lost.
     */
    public void onDestroy() {
        areaChangeDispatcher.onDestroy();
        areaSettingDispatcher.onDestroy();
        deviceAreaDispatcher.onDestroy();
        areaStatusMonitor.release();
    }

}
