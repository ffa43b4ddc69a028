/*
 * Registers and unregisters, in matching pairs, three observer kinds and
 * IAreaStatusChangedListener instances. It also hands out three trigger interfaces. The setting
 * trigger has the same three callbacks as OnAreaSettingChangeObserver, and the device-area trigger
 * takes device ids with an area name and id. Each unregister call should receive the same instance
 * that was registered.
 */
package com.tuya.smart.lighting.sdk.api;

public interface ILightingAreaObserverManager {
    void registerAreaChangeObserver(OnAreaChangeObserver observer);
    void registerAreaSettingChangeObserver(OnAreaSettingChangeObserver observer);
    void registerDeviceAreaObserver(DeviceAreaObserver observer);
    void unregisterAreaChangeObserver(OnAreaChangeObserver observer);
    void unregisterAreaSettingChangeObserver(OnAreaSettingChangeObserver observer);
    void unregisterDeviceAreaObserver(DeviceAreaObserver observer);
    void registerAreaStatusChangedListener(IAreaStatusChangedListener iAreaStatusChangedListener);
    void unregisterAreaStatusChangedListener(IAreaStatusChangedListener iAreaStatusChangedListener);
    IAreaChangedTrigger getAreaChangeTrigger();
    IAreaSettingChangedTrigger getAreaSettingChangeTrigger();
    IDeviceChangedInAreaTrigger getDeviceAreaTrigger();
}
