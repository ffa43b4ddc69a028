/*
 * Forwards each onDeviceAreaChanged call, with its device ids, area name and area id, to every
 * registered DeviceAreaObserver. Observers are called in registration order on the reporting
 * thread, and the same devIds list instance reaches all of them.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.api.DeviceAreaObserver;
import com.tuya.smart.lighting.sdk.api.IDeviceChangedInAreaTrigger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceAreaDispatcher implements IDeviceChangedInAreaTrigger, Disposable {

    /**
     * Copy-on-write, so observers added or removed during a dispatch affect only later dispatches;
     * addObserver keeps each observer at most once.
     */
    public final List<DeviceAreaObserver> observers = new CopyOnWriteArrayList<>();

    @Override
    public void onDeviceAreaChanged(List<String> devIds, String areaName, long areaId) {
        if (observers.size() <= 0 ){
            return;
        }
        for (DeviceAreaObserver observer : observers) {
            observer.onDeviceAreaChanged(devIds, areaName, areaId);
        }
    }

    public void addObserver(DeviceAreaObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(DeviceAreaObserver observer) {
        if (observers.contains(observer)) {
            observers.remove(observer);
        }
    }

    @Override
    public void onDestroy() {
        observers.clear();
    }
}
