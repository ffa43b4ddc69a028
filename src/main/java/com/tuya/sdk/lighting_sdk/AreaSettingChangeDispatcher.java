/*
 * Fans each area setting change out to every registered OnAreaSettingChangeObserver, in
 * registration order and on the caller's thread. The changes covered are collection status,
 * current brightness and quick switch status.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.api.IAreaSettingChangedTrigger;
import com.tuya.smart.lighting.sdk.api.OnAreaSettingChangeObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AreaSettingChangeDispatcher implements
        IAreaSettingChangedTrigger, Disposable {
    /**
     * CopyOnWriteArrayList makes each dispatch loop iterate a snapshot. Observers may therefore
     * register or unregister from inside a callback, or from another thread, without breaking the
     * loop, and the change applies from the next dispatch.
     */
    public final List<OnAreaSettingChangeObserver> observers = new CopyOnWriteArrayList<>();

    /**
     * The contains check keeps each observer at most once, so registering twice and then removing
     * once leaves it unregistered.
     */
    public void addObserver(OnAreaSettingChangeObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(OnAreaSettingChangeObserver observer) {
        if (observers.contains(observer)) {
            observers.remove(observer);
        }
    }

    @Override
    public void onAreaCollectionStatusChanged(long areaId, int status) {
        if (observers.size() <= 0) {
            return;
        }
        for (OnAreaSettingChangeObserver observer : observers) {
            observer.onAreaCollectionStatusChanged(areaId, status);
        }
    }

    public void onAreaCurrentBrightnessChanged(long areaId, int brightness) {
        if (observers.size() <= 0) {
            return;
        }
        for (OnAreaSettingChangeObserver observer : observers) {
            observer.onAreaCurrentBrightnessChanged(areaId, brightness);
        }
    }

    @Override
    public void onAreaQuickSwitchStatusChanged(long areaId, int status) {
        if (observers.size() <= 0) {
            return;
        }
        for (OnAreaSettingChangeObserver observer : observers) {
            observer.onAreaQuickSwitchStatusChanged(areaId, status);
        }
    }

    @Override
    public void onDestroy() {
        observers.clear();
    }
}
